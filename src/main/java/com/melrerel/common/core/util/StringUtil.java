package com.melrerel.common.core.util;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Objects;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence str) {
        return StrUtil.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return StrUtil.isNotEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        return StrUtil.isBlank(str);
    }

    public static boolean isNotBlank(CharSequence str) {
        return StrUtil.isNotBlank(str);
    }

    /**
     * Null-safe: two nulls are equal, and null is never equal to a non-null string.
     */
    public static boolean isEquals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    public static boolean isNotEquals(String str1, String str2) {
        return !isEquals(str1, str2);
    }

    public static boolean equals(String str1, String str2) {
        return isEquals(str1, str2);
    }

    /**
     * Null stays null, unlike String.valueOf, which would give the text "null".
     */
    public static String toStringOrNull(Object obj) {
        return null == obj ? null : String.valueOf(obj);
    }

    /**
     * left-pads with zeros, e.g. fullZero(12, 4) gives "0012"; longer values are kept whole
     */
    public static String fullZero(int value, int length) {
        // Negative values are padded in front of the sign: fullZero(-5, 4) gives "00-5".
        return StrUtil.fillBefore(String.valueOf(value), '0', length);
    }

    /**
     * Letters and digits only. Uniqueness is not guaranteed.
     */
    public static String getRandomString(int length) {
        return RandomUtil.randomString(length);
    }
}
