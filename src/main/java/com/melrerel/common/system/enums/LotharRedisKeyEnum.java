/*
 * Names Redis keys as string constants, and callers read each key through getValue. Most PREFIX_
 * constants hold a key stem that ends in a colon, so an identifier can be appended to it. The
 * other constants are complete key names.
 */
package com.melrerel.common.system.enums;

public enum LotharRedisKeyEnum {
    ELC_MAP("elc_map"),
    MAP_DATA("map_data"),
    MAP_STORAGE("map_storage"),
    DEVICE("device"),
    DEVICE_UPNP("device_upnp"),
    PALADIN_LOGIN("paladin_login"),
    ALARM_AGV("alarm_agv"),
    DEVICE_CONFIG_TEMP("device_config_temp"),
    MAP_DATA_TASK("map_data_task"),
    PLD_MAP("pld_map"),
    PLD_WS("pld_ws"),
    STATUS_WS("status_ws"),
    THIRD_CALLBACK_RESEND("third_callback_resend"),
    PALADIN_RESEND("paladin_resend"),
    RATTLETRAP_RESEND("rattletrap_resend"),
    PREFIX_WS("ws:"),
    TASK_DEBUG("task_debug"),
    MAP_AREA("map_area"),
    MAP_AREA_POINTS("map_area_points"),
    SYS_DICT("sys_dict"),
    SYS_PARAM("sys_param"),
    TRAFFIC_CTL_TUSK("traffic_ctl_tusk"),
    TRAFFIC_CTL_OTHER("traffic_ctl_other"),
    TUSK_ALARM("tusk_alarm"),
    TUSK_SERVICE("tusk_service"),
    WAIT_TASK("wait_task"),
    PREFIX_STO("storage:"),
    /**
     * Uses the same stem as PREFIX_STO followed by a glob wildcard. This forms a Redis key pattern
     * that matches every key under storage: and is not a stem to append to.
     */
    PREFIX_STO_ALL("storage:*"),
    PREFIX_TASK_DEVICE_INFO("ws:task_device_info:"),
    PREFIX_SYNC_RSP("ws:sync_rsp:"),
    PREFIX_TASK_HOOK("task_hook:"),
    OUT_TIME_TASK_ALARM("out_time_task_alarm"),
    PREFIX_APPLY_IN_ADVANCE("task:apply_in_advance:");
    private String value;

    public String getValue() {
        return value;
    }

    LotharRedisKeyEnum(String value) {
        this.value = value;
    }

    /**
     * This no-argument constructor leaves value null. No constant uses it, so getValue returns a
     * non-null string for every constant.
     */
    LotharRedisKeyEnum() {
    }
}
