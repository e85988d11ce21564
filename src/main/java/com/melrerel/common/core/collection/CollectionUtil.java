package com.melrerel.common.core.collection;

import cn.hutool.core.collection.CollUtil;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return CollUtil.isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return CollUtil.isEmpty(map);
    }

    /**
     * False for null as well as for an empty collection or map.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return CollUtil.isNotEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return CollUtil.isNotEmpty(map);
    }
}
