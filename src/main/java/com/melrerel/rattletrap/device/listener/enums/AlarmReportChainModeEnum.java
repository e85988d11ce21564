/*
 * Names the two report chain modes, confirm and unconfirm, each carrying the camel-case string
 * that getValue returns.
 */
package com.melrerel.rattletrap.device.listener.enums;

public enum AlarmReportChainModeEnum {
    CONFIRM("confirm"), UN_CONFIRM("unConfirm"),
    ;

    private String value;

    AlarmReportChainModeEnum() {
    }

    AlarmReportChainModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
