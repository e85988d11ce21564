package com.melrerel.common.core.util;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;

public class CodeUtil {

    private CodeUtil() {
    }

    /**
     * Returns 15 random characters, not a UUID, so two results can collide.
     */
    public static String generate15UUID() {
        return RandomUtil.randomString(15);
    }

    /**
     * A random UUID without hyphens: 32 hex characters.
     */
    public static String generate32UUID() {
        return IdUtil.simpleUUID();
    }
}
