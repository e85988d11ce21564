/*
 * Maps alarm generation to code 1 and alarm elimination to code 0, read through getCode.
 */
package com.melrerel.rattletrap.device.listener.enums;

/*
 * 告警上报类型
 */
public enum AlarmReportTypeEnum {
    GENERATION(1),
    ELIMINATION(0);

    private Integer code;

    public Integer getCode() {
        return code;
    }

    AlarmReportTypeEnum(){}
    AlarmReportTypeEnum(Integer code) {
        this.code = code;
    }
}
