/*
 * Names the two alarm sources. When the class loads, it fills ALARM_TYPE_LIST with their values,
 * then the AGV device types, then the OTHERS device type.
 */
package com.melrerel.common.alarm.enums;

import com.melrerel.common.device.enums.DeviceTypeEnum;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

public enum AlarmSourceEnum {
    ALARM_TYPE_LOTHAR("LOTHAR"),
    ALARM_TYPE_MERLIN("MERLIN");

    @Getter
    private String value;
    public static final List<String> ALARM_TYPE_LIST = new ArrayList<>();

    AlarmSourceEnum() {}

    AlarmSourceEnum(String value) {
        this.value = value;
    }

    static {
        // The resulting order is LOTHAR, MERLIN, each AGV_DEVICE_LIST entry, then OTHERS's value.
        for (AlarmSourceEnum objectEnum : AlarmSourceEnum.values()) {
            ALARM_TYPE_LIST.add(objectEnum.getValue());
        }

        ALARM_TYPE_LIST.addAll(DeviceTypeEnum.AGV_DEVICE_LIST);
        ALARM_TYPE_LIST.add(DeviceTypeEnum.OTHERS.getValue());
    }
}
