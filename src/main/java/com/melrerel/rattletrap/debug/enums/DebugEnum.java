package com.melrerel.rattletrap.debug.enums;

/**
 * The code is the value passed to callback handlers, for example DEVICE_DEBUG passes 1. The name
 * is a display label.
 */
public enum DebugEnum {
    NORMAL(0, "正常"),
    DEVICE_DEBUG(1, "设备调试"),
    ACTIVITY_DEBUG(2, "活动调试");

    private int code;
    private String name;

    DebugEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
