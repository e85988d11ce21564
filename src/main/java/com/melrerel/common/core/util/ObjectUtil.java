package com.melrerel.common.core.util;

public class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * isNull only tests the reference. isEmpty also counts empty strings and containers.
     */
    public static boolean isNull(Object obj) {
        return cn.hutool.core.util.ObjectUtil.isNull(obj);
    }

    public static boolean isNotNull(Object obj) {
        return cn.hutool.core.util.ObjectUtil.isNotNull(obj);
    }

    public static boolean isEmpty(Object obj) {
        return cn.hutool.core.util.ObjectUtil.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return cn.hutool.core.util.ObjectUtil.isNotEmpty(obj);
    }

    /**
     * Null-safe: two nulls compare equal.
     */
    public static boolean equals(Object obj1, Object obj2) {
        return cn.hutool.core.util.ObjectUtil.equals(obj1, obj2);
    }
}
