/*
 * Maps placeholder keys beginning with "@" to a variable name. The two time entries map to
 * "method", and their values come from ntpDate and timeSec. MAP is filled once from every constant
 * when the class loads.
 */
package com.melrerel.rattletrap.core;

import com.melrerel.common.core.date.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public enum RattletrapVariableEnum {

    TIME_SEC("@time_sec","method"),

    NTP_DATE("@ntp_date","method"),

    TUSK_TASK_ID("@tusk_task_id", "taskId"),

    TUSK_AGV_NO("@tusk_agvNo","agvNo")
    ;
    private String key;
    private String variable;
    public static final Map<String, String> MAP  = new HashMap<>();

    static {
        for (RattletrapVariableEnum objectEnum : RattletrapVariableEnum.values()) {
            MAP.put(objectEnum.getKey(), objectEnum.getVariable());
        }
    }


    public static Object ntpDate() {
        return DateUtil.formatTime(new Date());
    }

    public static Object timeSec() {
        // Whole seconds since the epoch by integer division, e.g. 12999 ms gives 12.
        return System.currentTimeMillis()/1000;
    }


    /**
     * Would leave key and variable null; none of the four constants uses it.
     */
    RattletrapVariableEnum() {
    }

    RattletrapVariableEnum(String key, String variable) {
        this.key = key;
        this.variable = variable;
    }

    public String getKey() {
        return key;
    }

    public String getVariable() {
        return variable;
    }

}
