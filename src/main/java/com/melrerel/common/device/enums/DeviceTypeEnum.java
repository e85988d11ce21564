/*
 * Classifies device type strings by an integer code and builds lookup structures once, when the
 * enum class initializes. The structures are a map from type string to code, lists of code 0 and
 * code 1 types, and four hand-picked series lists. Constants with code -1, 2, 4 or 999 appear only
 * in the map.
 */
package com.melrerel.common.device.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum DeviceTypeEnum {
    ELEVATOR_FORWARD(-1,"ELEVATOR-FORWARD"),
    DH_CHG_KIVA(-1,"DH-CHARGING-PILE-KIVA"),
    DH_KIVA(-1,"DH-KIVA"),
    AGV(0,"AGV"),
    APR(0,"APR"),
    AGV_F(0,"AGV-F"),
    AGV_C(0,"AGV-C"),
    AGV_R(0,"AGV-R"),
    CHG_F(1,"CHARGING-PILE-F"),
    CHG(1,"CHARGING-PILE"),
    CHG_R(1,"CHARGING-PILE-R"),
    CHG_C(1,"CHARGING-PILE-C"),
    CSC(1,"CSC"),
    CSF(1,"CSF"),
    CSE(1,"CSE"),
    CSR(1,"CSR"),
    IO_DEVICE(2,"IO-DEVICE"),
    ELEVATOR_CONTROL(4,"ELEVATOR-CONTROL"),
    OTHERS(999,"OTHERS");

    private Integer code;
    private String value;
    public static final Map<String,Integer> DEVICE_TYPE_MAP = new HashMap<>();

    public static final List<String> AGV_DEVICE_LIST = new ArrayList<>();

    public static final List<String> CHARGING_DEVICE_LIST = new ArrayList<>();

    public static final List<String> E_SERIES = new ArrayList<>();

    public static final List<String> F_SERIES = new ArrayList<>();

    public static final List<String> C_SERIES = new ArrayList<>();

    public static final List<String> R_SERIES = new ArrayList<>();


    static {
        // Each value string is distinct, so the map gets one entry per constant. The Integer code
        // is unboxed for == 0, so a null code would throw NullPointerException, but every declared
        // constant passes a code.
        for (DeviceTypeEnum objectEnum : DeviceTypeEnum.values()) {
            DEVICE_TYPE_MAP.put(objectEnum.getValue(), objectEnum.getCode());
            if (objectEnum.getCode() == 0) {
                AGV_DEVICE_LIST.add(objectEnum.getValue());
            }else if (objectEnum.getCode() == 1) {
                CHARGING_DEVICE_LIST.add(objectEnum.getValue());
            }
        }
        // The series lists are filled by hand, not from the codes. E_SERIES takes AGV, APR, CHG
        // and CSE, which have no suffix, while each other series groups the types ending in -F, -C
        // or -R.
        E_SERIES.add(AGV.getValue());
        E_SERIES.add(APR.getValue());
        E_SERIES.add(CHG.getValue());
        E_SERIES.add(CSE.getValue());

        F_SERIES.add(AGV_F.getValue());
        F_SERIES.add(CHG_F.getValue());
        F_SERIES.add(CSF.getValue());

        C_SERIES.add(AGV_C.getValue());
        C_SERIES.add(CHG_C.getValue());
        C_SERIES.add(CSC.getValue());

        R_SERIES.add(AGV_R.getValue());
        R_SERIES.add(CSR.getValue());
        R_SERIES.add(CHG_R.getValue());
    }

    public Integer getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    DeviceTypeEnum() {
    }

    DeviceTypeEnum(Integer code, String value) {
        this.code = code;
        this.value = value;
    }
}
