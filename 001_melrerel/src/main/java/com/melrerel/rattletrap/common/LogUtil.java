package com.melrerel.rattletrap.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

public class LogUtil {

    private static final Logger log = LoggerFactory.getLogger(LogUtil.class);

    public static final String MDC_DEVICE_NAME = "deviceName";

    public static void trace(String deviceName, String format, Object... args) {
        if (log.isTraceEnabled()) {
            log(Level.TRACE, deviceName, format, args);
        }
    }

    public static void debug(String deviceName, String format, Object... args) {
        if (log.isDebugEnabled()) {
            log(Level.DEBUG, deviceName, format, args);
        }
    }

    public static void info(String deviceName, String format, Object... args) {
        if (log.isInfoEnabled()) {
            log(Level.INFO, deviceName, format, args);
        }
    }

    public static void warn(String deviceName, String format, Object... args) {
        if (log.isWarnEnabled()) {
            log(Level.WARN, deviceName, format, args);
        }
    }

    public static void error(String deviceName, String format, Object... args) {
        if (log.isErrorEnabled()) {
            log(Level.ERROR, deviceName, format, args);
        }
    }

    private static void log(Level level, String deviceName, String format, Object... args) {
        String previous = MDC.get(MDC_DEVICE_NAME);
        MDC.put(MDC_DEVICE_NAME, null == deviceName ? "" : deviceName);
        try {
            switch (level) {
                case TRACE -> log.trace(format, args);
                case DEBUG -> log.debug(format, args);
                case INFO -> log.info(format, args);
                case WARN -> log.warn(format, args);
                default -> log.error(format, args);
            }
        } finally {
            if (null == previous) {
                MDC.remove(MDC_DEVICE_NAME);
            } else {
                MDC.put(MDC_DEVICE_NAME, previous);
            }
        }
    }
}
