/*
 * Builds update tags. With no prior tag the result is the current time in milliseconds, otherwise
 * it is the prior tag plus a fixed step.
 */
package com.melrerel.common.system.util;

public class UpdateTagUtil {

    public static Long getLotharTag() {
        return getLotharTag(null);
    }

    public static Long getLotharTag(Long tag) {
        return getTag(tag, 10000L);
    }

    public static Long getPaladinTag(Long tag) {
        return getTag(tag, 1L);
    }

    /**
     * For example, getLotharTag(5L) gives 10005 and getPaladinTag(5L) gives 6.
     */
    public static Long getTag(Long tag, Long count) {
        return null == tag ? System.currentTimeMillis() : tag + count;
    }
}
