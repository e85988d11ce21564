/*
 * Mirrors JPA entities into Redis hashes from entity lifecycle callbacks. After a persist or
 * update the whole entity is written as a hash value, and after a remove that hash field is
 * deleted. The pre-callbacks do nothing. Both helpers build the same addresses in the same way.
 * The field names returned by JpaUtil.getKey for RedisKey are grouped by the annotation's table,
 * which becomes the hash key. Their values are ordered by the annotation's index and joined with
 * underscores to form the hash field.
 */
package com.melrerel.common.redis.listener;

import com.melrerel.common.extra.util.JpaUtil;
import com.melrerel.common.redis.annotation.RedisKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * @ClassName RedisPersistListener Redis转换监听，用于缓存入Redis
 */
@Component
public class RedisPersistListener {
    private static final Logger log = LoggerFactory.getLogger(RedisPersistListener.class);

    /**
     * Spring fills this raw-typed template, so the serialization of hash keys, fields and values
     * is whatever that bean is configured with.
     */
    @Autowired
    private RedisTemplate redisTemplate;

    @PrePersist
    public void PrePersist(Object object) {
    }

    @PreUpdate
    public void PreUpdate(Object object) {
    }

    @PreRemove
    public void PreRemove(Object object) {
    }

    @PostPersist
    public void PostPersist(Object object) {
        // Runs after the insert, so any generated identifier read by the key helper is already set
        // on the entity.
        doRedisHSet(object);
    }

    @PostUpdate
    public void PostUpdate(Object object) {
        doRedisHSet(object);
    }

    @PostRemove
    public void PostRemove(Object object) {
        // Deletes by the same table and field address that doRedisHSet wrote.
        doRedisHDel(object);
    }

    /**
     * hset
     *
     * @param object
     */
    private void doRedisHSet(Object object) {
        try {
            // Maps each table name to its key values keyed by index. TreeMap keeps the indexes
            // ascending, so the joined field does not depend on the order of keyList.
            Map<String, Map<Integer, Object>> map = new HashMap<>();
            List<String> keyList = JpaUtil.getKey(object, RedisKey.class);
            for (String key : keyList) {
                // getDeclaredField looks only at the entity's own class, so a key field inherited
                // from a superclass raises NoSuchFieldException.
                String table = object.getClass().getDeclaredField(key).getAnnotation(RedisKey.class).table();
                int idx = object.getClass().getDeclaredField(key).getAnnotation(RedisKey.class).index();

                Map<Integer, Object> mp = map.get(table);
                if (mp == null || mp.size() == 0) {
                    mp = new TreeMap<>();
                }
                Object keyValue = JpaUtil.getObjMethod(object, key);
                // When two key fields share a table and an index, the later value replaces the
                // earlier one.
                mp.put(idx, keyValue);
                map.put(table, mp);
            }

            // Example: fields a (table "user", index 1, value 7) and b (table "user", index 0,
            // value "x") give hash "user" with field "x_7".
            map.forEach((k, v) -> {
                StringBuilder keyValue = new StringBuilder();
                for (Object col : v.values()) {
                    keyValue.append(col).append("_");
                }
                // Drops the trailing underscore. Every table in the map received at least one
                // value, so the builder is never empty here.
                keyValue.delete(keyValue.length() - 1, keyValue.length());
                redisTemplate.opsForHash().put(k, keyValue.toString(), object);
            });
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * hdel
     *
     * @param object
     */
    private void doRedisHDel(Object object) {
        try {
            Map<String, Map<Integer, Object>> map = new HashMap<>();
            List<String> keyList = JpaUtil.getKey(object, RedisKey.class);
            for (String key : keyList) {
                // 所在的表
                String table = object.getClass().getDeclaredField(key).getAnnotation(RedisKey.class).table();
                int idx = object.getClass().getDeclaredField(key).getAnnotation(RedisKey.class).index();

                Map<Integer, Object> mp = map.get(table);
                if (mp == null || mp.size() == 0) {
                    mp = new TreeMap<>();
                }
                Object keyValue = JpaUtil.getObjMethod(object, key);
                mp.put(idx, keyValue);
                map.put(table, mp);
            }

            map.forEach((k, v) -> {
                StringBuilder keyValue = new StringBuilder();
                for (Object col : v.values()) {
                    keyValue.append(col).append("_");
                }
                keyValue.delete(keyValue.length() - 1, keyValue.length());
                // Must produce exactly the field string that doRedisHSet produced for the same
                // entity, or the cached copy stays behind.
                redisTemplate.opsForHash().delete(k, keyValue.toString());
            });
        } catch (NoSuchFieldException e) {
            // A missing key field is logged only at debug level, and nothing is deleted.
            log.debug(e.getMessage(), e);
        }
    }

}
