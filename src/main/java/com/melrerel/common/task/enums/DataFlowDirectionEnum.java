/*
 * Names the two directions a message can travel between a third party and Tusk, each with a
 * printable arrow label.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: 消息流向枚举
 */
public enum DataFlowDirectionEnum {
    THIRD_TO_TUSK("Third>>>Tusk"),
    TUSK_TO_THIRD("Tusk>>>Third");

    private String direction;

    public String getDirection() {
        return direction;
    }

    DataFlowDirectionEnum(String direction) {
        this.direction = direction;
    }

    DataFlowDirectionEnum() {
    }
}
