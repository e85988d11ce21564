/*
 * Wraps one RedisTemplate<Object, Object> taken from RedisTemplateFactory, either looked up by
 * name or created from a host, db, port, password or serializer. getInstance keeps one client per
 * name in a static map. The instance methods delegate directly to the template's value, hash and
 * key operations. Timeouts passed to set, setList and setMap are in days, while setSecond and
 * expire use seconds. Writes through set, hset, hmset, hdel, hmdel and delete are logged at info
 * level.
 */
package com.melrerel.common.redis.util;

import com.melrerel.common.redis.factory.RedisTemplateFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

public class LettuceClient {
    private static final Logger log = LoggerFactory.getLogger(com.melrerel.common.redis.util.LettuceClient.class);
    private final RedisTemplate<Object, Object> redisTemplate;

    /**
     * 容器关闭，手动销毁资源
     */
    @PreDestroy
    public void destroy() {
        // Closes a connection obtained from the template's factory when the container destroys
        // this object.
        if (redisTemplate != null && redisTemplate.getConnectionFactory() != null) {
            redisTemplate.getConnectionFactory().getConnection().close();
        }
    }

    /**
     * Shared registry for getInstance. It is guarded only by that synchronized method, and clients
     * built directly with a constructor are never added to it.
     */
    private static final Map<String, LettuceClient> handlers = new HashMap<>();

    // RedisTemplate名称
    public static String DEFAULT_CLIENT_NAME = "DEF";

    public static synchronized LettuceClient getInstance(String name) {
        // The first call for a name runs LettuceClient(String); later calls return that same
        // client and template.
        return handlers.computeIfAbsent(name, LettuceClient::new);
    }

    public LettuceClient() {
        redisTemplate = RedisTemplateFactory.getInstance().getRedisTemplate(DEFAULT_CLIENT_NAME);
    }

    public LettuceClient(String name) {
        redisTemplate = RedisTemplateFactory.getInstance().getRedisTemplate(name);
    }

    public LettuceClient(String name, String host, int db) {
        // These constructors ask the factory to create a template from connection settings,
        // instead of looking one up by name.
        redisTemplate = RedisTemplateFactory.getInstance().createRedisTemplate(name, host, db);
    }

    public LettuceClient(String name, String host, int db, int port) {
        redisTemplate = RedisTemplateFactory.getInstance().createRedisTemplate(name, host, db, port);
    }

    public LettuceClient(String name, String host, int db, int port, String password) {
        redisTemplate = RedisTemplateFactory.getInstance().createRedisTemplate(name, host, db, port, password);
    }

    public LettuceClient(String name, String host, int db, RedisSerializer redisSerializer) {
        redisTemplate = RedisTemplateFactory.getInstance().createRedisTemplate(name, host, db, redisSerializer);
    }

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    /**
     * 指定缓存失效时间
     *
     * @param key  键
     * @param time 时间(秒)
     */
    public boolean expire(String key, long time) {
        try {
            // A time of zero or less skips the call and still returns true. The Boolean result of
            // the template's expire is ignored, so a missing key also yields true.
            if (time > 0) {
                redisTemplate.expire(key, time, TimeUnit.SECONDS);
            }
            return true;
        } catch (Exception e) {
            // Any failure from the template is logged here and reported as false instead of being
            // thrown.
            log.error("expire is error:{}", e);
            return false;
        }
    }

    /**
     * 查询key的剩余时间
     *
     * @return
     */
    public Long getExpire(String key) {
        // The result is in seconds and follows Redis TTL: -1 means no expiry and -2 means the key
        // does not exist.
        return redisTemplate.getExpire(key);
    }

    public void set(String key, Object value) {
        redisTemplate.boundValueOps(key).set(value);
        log.info("[REDIS][SET], key:{}, value:{}", key, value);
    }

    public void set(String key, Object value, Long timeout) {
        // The timeout is in days, so set("k", v, 2L) expires after 48 hours. A null timeout fails
        // on unboxing.
        redisTemplate.boundValueOps(key).set(value, timeout, TimeUnit.DAYS);
    }

    public void setSecond(String key, Object value, Long timeout) {
        redisTemplate.boundValueOps(key).set(value, timeout, TimeUnit.SECONDS);
    }

    public Object get(String key) {
        return redisTemplate.boundValueOps(key).get();
    }

    public List<Object> multiGet(Collection<Object> keySet) {
        // Redis MGET returns values in the order of the keys, with null where a key is missing.
        return redisTemplate.opsForValue().multiGet(keySet);
    }

    public void setList(String key, List<Object> list) {
        redisTemplate.boundValueOps(key).set(list);
    }

    public void setList(String key, List<Object> list, Long timeout) {
        redisTemplate.boundValueOps(key).set(list, timeout, TimeUnit.DAYS);
    }

    public List<Object> getList(String key) {
        // Unchecked cast. A stored value that does not deserialize to a List raises
        // ClassCastException here, not at the call site's element access.
        return (List<Object>) redisTemplate.boundValueOps(key).get();
    }

    public void setMap(String key, Map<String, Object> map, Long timeout) {
        // Stores the whole map as one serialized value with a day-based expiry; it is not a Redis
        // hash.
        redisTemplate.boundValueOps(key).set(map, timeout, TimeUnit.DAYS);
    }

    public Map<String, Object> getMap(String key) {
        return (Map<String, Object>) redisTemplate.boundValueOps(key).get();
    }

    public boolean hasKey(String key) {
        return redisTemplate.hasKey(key);
    }

    public void hset(Object h, Object hk, Object hv) {
        redisTemplate.opsForHash().put(h, hk, hv);
        log.info("[REDIS][HSET], key1:{}, key2:{}, value:{}", h, hk, hv);
    }

    public void hmset(Object h, Map<Object, Object> map) {
        redisTemplate.opsForHash().putAll(h, map);
        log.info("[REDIS][HMSET], key1:{}, key2:{}", h, map);
    }

    public Object hget(Object h, Object hk) {
        return redisTemplate.opsForHash().get(h, hk);
    }

    public Map<Object, Object> hmget(Object h) {
        return redisTemplate.opsForHash().entries(h);
    }

    public void hdel(Object h, Object hk) {
        redisTemplate.opsForHash().delete(h, hk);
        log.info("[REDIS][HDEL], key1:{}, key2:{}", h, hk);
    }

    /**
     * Removes the entire hash key with all of its fields, unlike hdel, which removes one field.
     */
    public void hmdel(Object h) {
        redisTemplate.delete(h);
        log.info("[REDIS][HMDEL], key:{}", h);
    }

    /**
     * Checks for a field inside the hash at key, unlike the one-argument hasKey, which checks for
     * the key itself.
     */
    public boolean hasKey(String key, Object hk) {
        return redisTemplate.opsForHash().hasKey(key, hk);
    }

    public Boolean exist(String key) {
        return redisTemplate.hasKey(key);
    }

    public List<Object> hGetList(String h) {
        return redisTemplate.opsForHash().values(h);
    }

    public Object flushDB() {
        // Clears every key in the database selected by this template's connection, not just keys
        // written through this client, and returns "ok".
        return redisTemplate.execute(new RedisCallback<Object>() {
            public String doInRedis(RedisConnection connection) throws DataAccessException {
                connection.flushDb();
                return "ok";
            }
        });
    }

    public List<Object> values(Object h) {
        return redisTemplate.opsForHash().values(h);
    }

    public Set<Object> keys(Object pattern) {
        // Pattern syntax is Redis KEYS glob, so "user:*" matches every key starting with "user:".
        return (Set<Object>) redisTemplate.keys(pattern);
    }

    public Long delete(Collection<Object> keys) {
        log.info("[REDIS][DELETE], keys:{}", keys);
        return redisTemplate.delete(keys);
    }
}
