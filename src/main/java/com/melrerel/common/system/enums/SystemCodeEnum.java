/*
 * Defines one code key paired with a Chinese display name, and exposes both through getters.
 */
package com.melrerel.common.system.enums;

public enum SystemCodeEnum {
    SYSTEM_RANDOM("SYSTEM_RANDOM", "系统随机数");

    private String key;
    private String name;

    private SystemCodeEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * The single constant does not use this constructor, so key and name are always set.
     */
    private SystemCodeEnum() {
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
