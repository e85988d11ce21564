/*
 * Shared string keys for device message and payload fields. Several concepts have two spellings:
 * DEV_TYPE is "dev_type" and V45_DEV_TYPE is "devType", and TASK_STAT is "task_stat" while
 * TASK_STATE is "taskState". Pick the constant whose text matches the payload being read or
 * written.
 */
package com.melrerel.common.device.constants;

/**
 * 设备常量
 */
public class DeviceConstant {
    public static final String TUSK_SERVICE_ID = "tuskServiceId";

    public static final String MAP_OPT_URL = "map_opt_url";

    public static final String MSG_TYPE = "msg_type";

    public static final String DEV_TYPE = "dev_type";

    public static final String V45_DEV_TYPE = "devType";

    public static final String CODE = "code";

    public static final String MSG = "msg";

    public static final String TASK_STAT = "task_stat";

    /**
     * TuskAlarmUtil writes this key and DEVICE_TYPE on the outer object of device alarms.
     */
    public static final String DEV_NAME = "deviceName";

    public static final String DEVICE_TYPE = "deviceType";

    public static final String DEVICE_GROUP = "deviceGroup";

    public static final String SUB_TYPE = "sub_type";

    public static final String ROBOT_GROUP = "rGrp";

    public static final String OTHER_DEV_TYPE = "other";

    public static final String ID = "id";

    public static final String AVAILABLE = "available";

    public static final String STAT = "stat";

    /**
     * Same text as the top-level "time" key that TuskAlarmUtil sets on alarms.
     */
    public static final String TIME = "time";

    public static final String OFFLINE = "offline";

    public static final String MERLIN_STAT = "merlin_stat";

    public static final String MAP_ID = "mapId";

    public static final String Z = "z";

    public static final String IP = "ip";

    public static final String HOST = "host";

    public static final String TASK = "task";

    public static final String PATH = "path";

    public static final String TASK_STATE = "taskState";

    /**
     * Same text as the "alarm_code" literal inside TuskAlarmUtil's alarm entries.
     */
    public static final String ALARM_CODE = "alarm_code";

    public static final String ALARMS = "alarms";

    public static final String CMD_SEQ = "cmd_seq";

    public static final String CMD = "cmd";

    /**
     * 版本号
     */
    public static final String VERSION = "version";
}
