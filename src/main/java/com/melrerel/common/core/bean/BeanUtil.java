package com.melrerel.common.core.bean;

public class BeanUtil {

    private BeanUtil() {
    }

    /**
     * Delegates to hutool; properties are copied by name from source onto target.
     */
    public static void copyProperties(Object source, Object target) {
        cn.hutool.core.bean.BeanUtil.copyProperties(source, target);
    }
}
