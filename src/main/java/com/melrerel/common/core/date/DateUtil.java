package com.melrerel.common.core.date;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateUtil {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String HOUR_FORMAT = "HH:00";

    private DateUtil() {
    }

    /**
     * Epoch milliseconds, independent of time zone.
     */
    public static long currentMilli() {
        return System.currentTimeMillis();
    }

    /**
     * Converts using the system default time zone.
     */
    public static LocalDateTime localDateTime(long epochMilli) {
        return cn.hutool.core.date.LocalDateTimeUtil.of(epochMilli);
    }

    public static String format(Date date, String pattern) {
        return cn.hutool.core.date.DateUtil.format(date, pattern);
    }

    /**
     * Example output: "2024-01-05 08:30:00".
     */
    public static String formatDateTime(Date date) {
        return format(date, DATE_TIME_FORMAT);
    }

    public static String formatTime(Date date) {
        return cn.hutool.core.date.DateUtil.formatTime(date);
    }

    /**
     * hour bucket key of the date, e.g. "08:00"; one of {@link #getTimeListRangeByHour()}
     */
    public static String formatTimeHour(Date date) {
        return format(date, HOUR_FORMAT);
    }

    /**
     * hour bucket keys of a day: "00:00" .. "23:00"
     */
    public static List<String> getTimeListRangeByHour() {
        List<String> list = new ArrayList<>(24);
        for (int hour = 0; hour < 24; hour++) {
            list.add(String.format("%02d:00", hour));
        }
        return list;
    }

    /**
     * Order-free and truncating: 2500 ms apart with SECOND gives 2. A null date throws.
     */
    public static long between(Date begin, Date end, DateUnit unit) {
        return Math.abs(end.getTime() - begin.getTime()) / unit.getMillis();
    }
}
