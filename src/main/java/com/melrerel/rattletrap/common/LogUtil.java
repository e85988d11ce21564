package com.melrerel.rattletrap.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按设备名称区分的日志: logger 名为 rattletrap.device.<deviceName>, 可按设备配置级别或输出
 */
public class LogUtil {

    /**
     * One logger per device, so levels and appenders can be set per device; a null name yields
     * rattletrap.device.null.
     */
    private static Logger getLogger(String deviceName) {
        return LoggerFactory.getLogger("rattletrap.device." + deviceName);
    }

    /**
     * The format uses SLF4J {} placeholders; a trailing Throwable argument is logged with its
     * stack trace.
     */
    public static void trace(String deviceName, String format, Object... args) {
        getLogger(deviceName).trace(format, args);
    }

    public static void debug(String deviceName, String format, Object... args) {
        getLogger(deviceName).debug(format, args);
    }

    public static void info(String deviceName, String format, Object... args) {
        getLogger(deviceName).info(format, args);
    }

    public static void warn(String deviceName, String format, Object... args) {
        getLogger(deviceName).warn(format, args);
    }

    public static void error(String deviceName, String format, Object... args) {
        getLogger(deviceName).error(format, args);
    }
}
