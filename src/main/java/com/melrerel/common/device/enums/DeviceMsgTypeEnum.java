/*
 * Pairs each device message type with a numeric merlin code and a text device name, grouped as
 * forwarded, reported and platform messages. A static map built from all constants translates a
 * numeric code into its text. STAT and TRIGGER_CTL_STAT have the same text, STATUS, under
 * different codes.
 */
package com.melrerel.common.device.enums;

import java.util.HashMap;
import java.util.Map;

public enum  DeviceMsgTypeEnum {
    // 转发类
    FORWARD_RECV(-1, "FORWARD-RECV"),
    FORWARD_SEND(-1, "FORWARD-SEND"),
    CMD(-1, "CMD"),
    CONTROL(-1, "CONTROL"),
    CHG_REQ(143, "FORWARD-REQUEST"),
    CHG_RSP(144, "FORWARD-RESPONSE"),

    // 上报类
    REG(1, "REG"),
    HEARTBEAT(2, "HEARTBEAT"),
    STAT(16, "STATUS"),
    MOVE(17, "MOVE"),
    GET_TRAY(18, "GET-TRAY"),
    PUT_TRAY(19, "PUT-TRAY"),
    CHARGE(20, "CHARGE"),
    CANCEL(22, "CANCEL"),
    ALARM(128, "ALARM"),
    TRIGGER_CTL_STAT(90, "STATUS"),
    SCAN_TRAY_CODE(30, "SCAN-TRAY-CODE"),
    TRAY_ID_FEEDBACK(-1, "TRAY-ID-FB"),
    TRIGGER_CTL_CMD(60, "CONTROL-CMD"),


    // 平台数据类
    SWITCH_MAP(100, "SWITCH-MAP"),
    OPEN(101, "OPEN"),
    CLOSE(102, "CLOSE"),
    CLEAR_STATE(103, "CLEAR-STATE"),
    PLATFORM_ALARM(104, "PLATFORM-ALARM"),
    MAINTAIN(105, "MAINTAIN"),
    NONE(106, "NONE");

    private Integer merlin;

    private String device;

    /**
     * The map is keyed by the numeric code, so constants sharing a code collapse into one entry.
     * The five -1 constants end as a single entry mapping -1 to TRAY-ID-FB, the last one declared,
     * which leaves 22 keys for 26 constants.
     */
    public static final Map<Integer, String> DEVICE_MSG_NAME_MAP = new HashMap <>();

    static{
        for(DeviceMsgTypeEnum objectEnum : DeviceMsgTypeEnum.values()){
            DEVICE_MSG_NAME_MAP.put(objectEnum.getMerlin(),objectEnum.getDevice());
        }
    }

    public Integer getMerlin() {
        return merlin;
    }

    public String getDevice() {
        return device;
    }

    DeviceMsgTypeEnum() {
    }

    DeviceMsgTypeEnum(Integer merlin, String device) {
        this.merlin = merlin;
        this.device = device;
    }
}
