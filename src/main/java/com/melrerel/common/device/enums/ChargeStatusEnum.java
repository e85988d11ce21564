/*
 * Names the three charger states, offline, open and work, each giving its lowercase text through
 * getName.
 */
package com.melrerel.common.device.enums;

public enum ChargeStatusEnum {
    OFFLINE("offline"),
    OPEN("open"),
    WORK("work");

    private String name;

    /**
     * 得到名字
     */
    public String getName(){
        return name;
    }

    ChargeStatusEnum() {
    }

    ChargeStatusEnum(String name) {
        this.name = name;
    }
}
