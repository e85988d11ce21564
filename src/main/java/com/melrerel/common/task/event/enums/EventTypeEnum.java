package com.melrerel.common.task.event.enums;

/**
 * 事件类型枚举
 */
public enum EventTypeEnum {
    STATE_REPORT("state_report", "状态上报"),
    ALARM_REPORT("alarm_report", "告警上报");

    private String type;
    private String name;

    EventTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the label field, not Enum.name(), which yields STATE_REPORT or ALARM_REPORT.
     */
    public String getName() {
        return name;
    }
}
