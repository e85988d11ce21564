/*
 * Maps numeric device status codes to display names, building STATUS_MAP once from the constants
 * in declaration order.
 */
package com.melrerel.common.device.enums;

import java.util.HashMap;
import java.util.Map;

public enum MerlinDeviceStatusEnum {
    IDLE(0, "空闲"),
    FINISH(1, "任务完成"),
    RUNNING(2, "任务执行中"),
    EXCEPTION(3, "异常"),
    OBSTACLE(4, "遇障"),
    CHARGING(5, "充电中"),
    EMERGENCY_STOP(8, "急停中"),
    OFFLINE(9, "离线"),
    PAUSE(11, "暂停"),
    UNAVAILABLE(0, "不可用"),
    AVAILABLE(1, "可用");

    private int code;
    private String name;
    public static final Map<Integer, String> STATUS_MAP = new HashMap<>();


    static {
        for (MerlinDeviceStatusEnum obj : MerlinDeviceStatusEnum.values()) {
            // UNAVAILABLE and AVAILABLE reuse codes 0 and 1, so putIfAbsent keeps the earlier IDLE
            // and FINISH names for those codes.
            STATUS_MAP.putIfAbsent(obj.getCode(), obj.getName());
        }
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    MerlinDeviceStatusEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }

    MerlinDeviceStatusEnum() {
    }
}
