package com.melrerel.common.core.util;

public class SystemUtil {

    private SystemUtil() {
    }

    public static boolean isWindows() {
        // Reads the running JVM's operating system information.
        return cn.hutool.system.SystemUtil.getOsInfo().isWindows();
    }
}
