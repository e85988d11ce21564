/*
 * Holds the Merlin action types; SWITCH is the only one, and its type string equals its constant
 * name.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: Merlin action 类型枚举
 */
public enum MerlinActionTypeEnum {
    SWITCH("SWITCH");

    private String type;

    public String getType() {
        return type;
    }

    MerlinActionTypeEnum() {
    }

    MerlinActionTypeEnum(String type) {
        this.type = type;
    }
}
