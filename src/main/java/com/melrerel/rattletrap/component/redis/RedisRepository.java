/*
 * Declares lookup, update and deletion of T entities by string id, plus reads of the whole set and
 * clearing it.
 */
package com.melrerel.rattletrap.component.redis;

import java.util.List;
import java.util.Map;

public interface RedisRepository<T> {
    T getOne(String id);
    void update(T entity);
    void delete(String id);
    List getList();
    Map getMap();
    void deleteAll();
}
