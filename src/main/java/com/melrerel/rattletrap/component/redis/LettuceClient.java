/*
 * Declares Redis operations on plain keys and hashes: writing a value, writing, bulk-writing,
 * reading and deleting hash fields, and deleting keys.
 */
package com.melrerel.rattletrap.component.redis;

import java.util.List;
import java.util.Map;

/**
 * Redis 服务接口
 *
 */
public interface LettuceClient {

    void set(String key, Object value);

    void hset(String h, Object k, Object v);

    void hmset(String h, Map map);

    void del(String... keys);

    void hdel(String h, Object hk);

    Object hget(String h, Object hk);

    List<Object> hGetList(String h);

    Map<Object, Object> hmget(String h);
}
