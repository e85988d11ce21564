package com.melrerel.common.core.lang;

import java.util.Collection;
import java.util.Map;

public class Assert {

    private Assert() {
    }

    /**
     * Failed checks throw IllegalArgumentException. The message is the template with {}
     * placeholders filled from params.
     */
    public static void notNull(Object obj, String template, Object... params) {
        cn.hutool.core.lang.Assert.notNull(obj, template, params);
    }

    /**
     * Fails on null as well as on an empty string. A blank string passes.
     */
    public static void notEmpty(String text, String template, Object... params) {
        cn.hutool.core.lang.Assert.notEmpty(text, template, params);
    }

    public static void notEmpty(Collection<?> collection, String template, Object... params) {
        cn.hutool.core.lang.Assert.notEmpty(collection, template, params);
    }

    public static void notEmpty(Map<?, ?> map, String template, Object... params) {
        cn.hutool.core.lang.Assert.notEmpty(map, template, params);
    }

    /**
     * Throws when expression is false. isFalse is the mirror check.
     */
    public static void isTrue(boolean expression, String template, Object... params) {
        cn.hutool.core.lang.Assert.isTrue(expression, template, params);
    }

    public static void isFalse(boolean expression, String template, Object... params) {
        cn.hutool.core.lang.Assert.isFalse(expression, template, params);
    }
}
