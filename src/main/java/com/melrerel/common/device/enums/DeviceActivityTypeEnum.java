/*
 * Tells the two activity kinds apart, merlin and lift, each carrying lowercase text returned by
 * getValue.
 */
package com.melrerel.common.device.enums;

public enum DeviceActivityTypeEnum {
    MERLIN("merlin"),
    LIFT("lift");

    private String value;

    /**
     * 得到value
     */
    public String getValue(){
        return value;
    }

    DeviceActivityTypeEnum() {
    }

    DeviceActivityTypeEnum(String value) {
        this.value = value;
    }
}
