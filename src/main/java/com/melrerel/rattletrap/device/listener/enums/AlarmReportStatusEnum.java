/*
 * Holds the two alarm report states, reporting and reported, each exposing its lowercase string
 * through getStatus.
 */
package com.melrerel.rattletrap.device.listener.enums;

public enum AlarmReportStatusEnum {
    REPORTING("reporting"),
    REPORTED("reported");
    private String status;

    AlarmReportStatusEnum(){}
    AlarmReportStatusEnum(String status){
        this.status=status;
    }

    public String getStatus() {
        return status;
    }
}
