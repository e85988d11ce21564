/*
 * Wraps an injected RedisTemplate with String keys and Object values so that callers can work with
 * plain values and hash fields through short method names. Every method is one template call,
 * except del, which picks a single-key or multi-key delete, and deleteHashKeys, which sends many
 * hash-field deletes in one pipeline. getInstance gives the same Spring-managed bean to code that
 * cannot have it injected.
 */
package com.melrerel.rattletrap.component.redis;

import com.melrerel.rattletrap.common.SpringContextUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Redis 客户端封装
 *
 */
@SuppressWarnings("unchecked")
@Component
public class RattletrapLettuceClient {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    public static RattletrapLettuceClient getInstance() {
        return (RattletrapLettuceClient) SpringContextUtil.getBean("rattletrapLettuceClient");
    }

    /**
     * 向 Redis 里指定的键写入值
     *
     * @param key   键
     * @param value 值
     */
    public void set(String key, Object value) {
        redisTemplate.boundValueOps(key).set(value);
    }

    /**
     * 向 Redis 里指定的 Hash 键下，指定的字段写入（如果字段已存在，则覆盖原值）值
     *
     * @param h  Hash 的键
     * @param hk Hash 的字段
     * @param hv 值
     */
    public void hset(String h, Object hk, Object hv) {
        // If the field already exists, its value is overwritten.
        redisTemplate.opsForHash().put(h, hk, hv);
    }

    /**
     * 向 Redis 里指定的 Hash 键下，批量设置字段对应的值
     *
     * @param h   Hash 的键
     * @param map 字段与值的映射
     */
    public void hmset(String h, Map map) {
        redisTemplate.opsForHash().putAll(h, map);
    }

    /**
     * 从 Redis 里删除指定的键
     *
     * @param key 要删除的键
     */
    public void del(String... key) {
        // A null or empty argument does nothing. One key uses the single-key delete, and two or
        // more keys go through one collection delete, so del("a", "b") issues a single command for
        // both keys.
        if (null != key && key.length > 0) {
            if (1 == key.length) {
                redisTemplate.delete(key[0]);
            } else {
                redisTemplate.delete(java.util.Arrays.asList(key));
            }
        }
    }

    /**
     * 删除Hash中的某条记录
     */
    public void hdel(String h, Object hk) {
        redisTemplate.opsForHash().delete(h, hk);
    }

    /**
     * 获取Hash中的某条记录
     */
    public Object hget(String h, Object hk) {
        return redisTemplate.opsForHash().get(h, hk);
    }

    /**
     * 获取Hash中所有的值
     */
    public List<Object> hGetList(String h) {
        return redisTemplate.opsForHash().values(h);
    }

    /**
     * The pattern uses Redis glob syntax, so "device:*" matches every key that starts with
     * "device:".
     */
    public Set keys(String pattern) {
        return redisTemplate.keys(pattern);
    }

    /**
     * 获取Hash中所有的键值对
     */
    public Map<Object, Object> hmget(String h) {
        return redisTemplate.opsForHash().entries(h);
    }

    /**
     * 获取值
     */
    public Object get(String key) {
        return redisTemplate.boundValueOps(key).get();
    }

    public void batchDelete(Collection<String> keys) {
        redisTemplate.delete(keys);
    }

    /**
     * 通过管道批量删除多个 Hash 中的字段
     */
    public List<Object> deleteHashKeys(Map<String, List<String>> keysToDelete) {
        // Every field delete is queued on the pipelined connection and the results come back
        // together, one per queued command. For example, {"h1": ["a", "b"], "h2": ["c"]} sends
        // three hash deletes and returns a list of three results.
        return redisTemplate.executePipelined(new SessionCallback<Object>() {
            @Override
            public <K, V> Object execute(RedisOperations<K, V> operations) throws DataAccessException {
                keysToDelete.forEach((hashKey, fields) -> {
                    fields.forEach(field -> {
                        operations.opsForHash().delete((K) hashKey, field);
                    });
                });
                // The callback has to return null, because executePipelined collects the results
                // itself and rejects a non-null return value.
                return null;
            }
        });
    }
}
