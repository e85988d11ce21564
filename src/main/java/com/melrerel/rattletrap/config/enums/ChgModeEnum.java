/*
 * Names the two charging modes, automatic as mode 0 and manual as mode 1, each exposing its
 * numeric mode and display name.
 */
package com.melrerel.rattletrap.config.enums;

/**
 * 充电模式枚举
 */
public enum ChgModeEnum {
    /**
     * 充电模式枚举
     * */
    AUTOMATIC(0, "自动"),
    MANUAL(1, "手动");

    private int mode;
    private String name;

    /**
     * A constant built with this constructor would have mode 0 and a null name.
     */
    ChgModeEnum() {

    }

    ChgModeEnum(int mode, String name) {
        this.mode = mode;
        this.name = name;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }
}
