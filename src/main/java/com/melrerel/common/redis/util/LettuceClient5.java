/*
 * Generic counterpart of LettuceClient, typed by key, value, hash field and hash value, backed by
 * RedisTemplateFactory5 with default name "DEF5". getInstance caches one client per name in a
 * static map, and the other methods delegate to the template's value, hash and key operations. Day
 * and second timeouts follow the same split as the non-generic client. There is no destroy hook
 * and no template getter. set, hset and hmset log before writing, and hdel and hmdel do not log.
 */
package com.melrerel.common.redis.util;

import com.melrerel.common.redis.factory.RedisTemplateFactory5;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * @param <k>  键
 * @param <v>  值
 * @param <mk> m键
 * @param <mv> m值
 */
public class LettuceClient5<k, v, mk, mv> {
    private static final Logger log = LoggerFactory.getLogger(com.melrerel.common.redis.util.LettuceClient5.class);
    /**
     * Set once by a constructor and never reassigned afterwards.
     */
    private RedisTemplate<k, v> redisTemplate;

    /**
     * Raw-typed, so one cached client per name is shared by callers whatever type arguments they
     * use.
     */
    private static final Map<String, LettuceClient5> handlers = new HashMap<>();

    // RedisTemplate名称
    public static String DEFAULT_CLIENT_NAME = "DEF5";

    public static synchronized LettuceClient5 getInstance(String name) {
        // The first call for a name runs LettuceClient5(String); the returned raw type leaves the
        // type arguments to the caller.
        return handlers.computeIfAbsent(name, LettuceClient5::new);
    }

    public LettuceClient5() {
        redisTemplate = RedisTemplateFactory5.getInstance().getRedisTemplate(DEFAULT_CLIENT_NAME);
    }

    public LettuceClient5(String name) {
        redisTemplate = RedisTemplateFactory5.getInstance().getRedisTemplate(name);
    }

    public LettuceClient5(String name, String host, int db) {
        redisTemplate = RedisTemplateFactory5.getInstance().createRedisTemplate(name, host, db);
    }

    public LettuceClient5(String name, String host, int db, int port) {
        redisTemplate = RedisTemplateFactory5.getInstance().createRedisTemplate(name, host, db, port);
    }

    public LettuceClient5(String name, String host, int db, int port, String password) {
        redisTemplate = RedisTemplateFactory5.getInstance().createRedisTemplate(name, host, db, port, password);
    }

    public LettuceClient5(String name, String host, int db, RedisSerializer redisSerializer) {
        redisTemplate = RedisTemplateFactory5.getInstance().createRedisTemplate(name, host, db, redisSerializer);
    }

    /**
     * 指定缓存失效时间
     *
     * @param key 键
     * @param time 时间(秒)
     */
    public boolean expire(k key, long time) {
        try {
            // A time of zero or less is skipped and still reported as true, and the template's
            // Boolean result is ignored.
            if (time > 0) {
                redisTemplate.expire(key, time, TimeUnit.SECONDS);
            }
            return true;
        } catch (Exception e) {
            log.error("expire is error:{}", e);
            return false;
        }
    }

    /**
     * 查询key的剩余时间
     *
     * @return
     */
    public Long getExpire(k key) {
        // Seconds, with Redis TTL meanings: -1 for no expiry and -2 for a missing key.
        return redisTemplate.getExpire(key);
    }

    public void set(k key, v value) {
        log.info("[REDIS][SET], key:{}, value:{}", key, value);
        redisTemplate.boundValueOps(key).set(value);
    }

    public void set(k key, v value, Long timeout) {
        // The timeout is in days; setSecond is the seconds variant.
        redisTemplate.boundValueOps(key).set(value, timeout, TimeUnit.DAYS);
    }

    public void setSecond(k key, v value, Long timeout) {
        redisTemplate.boundValueOps(key).set(value, timeout, TimeUnit.SECONDS);
    }

    public v get(k key) {
        // Type arguments are erased at runtime, so this cast never fails here; a mismatch surfaces
        // later where the caller uses the value.
        return (v) redisTemplate.boundValueOps(key).get();
    }

    public List<v> multiGet(Collection<k> keySet) {
        return redisTemplate.opsForValue().multiGet(keySet);
    }

    public void setList(k key, List<v> list) {
        // The list is stored as one serialized value under key. The cast to v is unchecked and
        // only compiles because of erasure.
        redisTemplate.boundValueOps(key).set((v) list);
    }

    public void setList(k key, List<v> list, Long timeout) {
        redisTemplate.boundValueOps(key).set((v) list, timeout, TimeUnit.DAYS);
    }

    public List<v> getList(k key) {
        return (List<v>) redisTemplate.boundValueOps(key).get();
    }

    public void setMap(k key, Map<mk, mv> map, Long timeout) {
        // Stores the map as a single value with a day-based expiry, not as a Redis hash; read it
        // back with getMap, not hmget.
        redisTemplate.boundValueOps(key).set((v) map, timeout, TimeUnit.DAYS);
    }

    public Map<mk, mv> getMap(k key) {
        return (Map<mk, mv>) redisTemplate.boundValueOps(key).get();
    }

    public boolean hasKey(k key) {
        return redisTemplate.hasKey(key);
    }

    public void hset(k h, mk hk, mv hv) {
        log.info("[REDIS][HSET], key1:{}, key2:{}, value:{}", h, hk, hv);
        redisTemplate.opsForHash().put(h, hk, hv);
    }

    public void hmset(k h, Map<mk, mv> map) {
        log.info("[REDIS][HMSET], key1:{}, key2:{}", h, map);
        redisTemplate.opsForHash().putAll(h, map);
    }

    public Object hget(k h, mk hk) {
        return redisTemplate.opsForHash().get(h, hk);
    }

    public Map<mk, mv> hmget(k h) {
        // Reads a real Redis hash written by hset or hmset; the cast to the field and value types
        // is unchecked.
        return (Map<mk, mv>) redisTemplate.opsForHash().entries(h);
    }

    public void hdel(k h, mk hk) {
        redisTemplate.opsForHash().delete(h, hk);
    }

    public void hmdel(k h) {
        // Deletes the whole key, not a single field.
        redisTemplate.delete(h);
    }

    public boolean hasKey(k key, mk hk) {
        return redisTemplate.opsForHash().hasKey(key, hk);
    }

    public Boolean exist(k key) {
        return redisTemplate.hasKey(key);
    }

    public List<mv> hGetList(k h) {
        return (List<mv>) redisTemplate.opsForHash().values(h);
    }

    public Object flushDB() {
        // Flushes the entire selected database of this template's connection and returns "ok".
        return redisTemplate.execute(new RedisCallback<Object>() {
            public String doInRedis(RedisConnection connection) throws DataAccessException {
                connection.flushDb();
                return "ok";
            }
        });
    }

    public List<mv> values(k h) {
        return (List<mv>) redisTemplate.opsForHash().values(h);
    }

    public Set<k> keys(k pattern) {
        // Redis KEYS glob match across the selected database.
        return redisTemplate.keys(pattern);
    }

    public Long delete(Collection<k> keys) {
        log.info("[REDIS][DELETE], keys:{}", keys);
        return redisTemplate.delete(keys);
    }

}
