package com.melrerel.common.core.date;

import java.time.LocalDateTime;

public class LocalDateTimeUtil {

    private LocalDateTimeUtil() {
    }

    /**
     * Uses the system default time zone.
     */
    public static LocalDateTime now() {
        return LocalDateTime.now();
    }
}
