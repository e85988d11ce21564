/*
 * Lists map device types, each with a key, a remark, an i18n label and a scope number. At class
 * initialization it groups them into key-to-label maps by where each type may be used.
 * allDeviceList receives every constant. Scope 1 types go only to the node map, and scope 0 types
 * go to the node, traffic, auto-door and elevator maps. The loop places no scope 3 type, so each
 * of those is added by hand to its one map.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

import java.util.HashMap;
import java.util.Map;

@EnumEntity(module = "map_device_type")
public enum MapDeviceTypeEnum {
    TUSK_LIFT("TUSK-LIFT", "TUSK提升机", "TUSKLift", 1),
    TUSK_ELEVATOR_DOOR("TUSK-ELEVATOR-DOOR", "TUSK电梯门", "TUSKEleDoor", 1),
    TUSK_PAGER("TUSK-PAGER", "TUSK呼叫器", "TUSKPager", 1),
    TUSK_ALARM_LIGHT("TUSK-ALARM-LIGHT", "TUSK告警灯", "TUSKAlarmLight", 1),
    TUSK_ELEVATOR_CONTROL("TUSK-ELEVATOR-CONTROL", "TUSK电梯轿厢", "TUSKEleCtrl", 3),
    TUSK_TRAFFIC("TUSK-TRAFFIC", "TUSK交管区", "TUSKTraffic", 3),
    TUSK_DOOR("TUSK-DOOR", "TUSK自动门", "TUSKAutoDoor", 3),
    TUSK_GENERAL_IO_DEVICE("TUSK-GENERAL-IO-DEVICE", "TUSK通用IO设备", "TUSKGeneralIODevice", 0),
    GENERAL_MACHINE("GENERAL-MACHINE", "通用设备", "generalDevice", 0);

    @EnumId
    private String key;
    private String remark;
    @I18n
    private String i18n;
    private Integer scope;

    public String getKey() {
        return key;
    }

    public String getRemark() {
        return remark;
    }

    public String getI18n() {
        return i18n;
    }

    public Integer getScope() {
        return scope;
    }

    MapDeviceTypeEnum() {
    }

    MapDeviceTypeEnum(String key, String remark, String i18n, Integer scope) {
        this.key = key;
        this.remark = remark;
        this.i18n = i18n;
        this.scope = scope;
    }

    /**
     * These maps are declared after the constants and filled by the static block below, so they
     * are populated before any outside code can read them.
     */
    public static final Map<String, String> allDeviceList = new HashMap<>();
    public static final Map<String, String> nodeDeviceList = new HashMap<>();
    public static final Map<String, String> trafficDeviceList = new HashMap<>();
    public static final Map<String, String> autoDoorDeviceList = new HashMap<>();
    public static final Map<String, String> eleDeviceList = new HashMap<>();

    static {
        // The loop skips scope 3, so these three are added here. For example, trafficDeviceList
        // ends up with TUSK-TRAFFIC plus the two scope 0 keys, three entries in all.
        trafficDeviceList.put(TUSK_TRAFFIC.getKey(), TUSK_TRAFFIC.getI18n());
        autoDoorDeviceList.put(TUSK_DOOR.getKey(), TUSK_DOOR.getI18n());
        eleDeviceList.put(TUSK_ELEVATOR_CONTROL.getKey(), TUSK_ELEVATOR_CONTROL.getI18n());
        for (MapDeviceTypeEnum en : MapDeviceTypeEnum.values()) {
            allDeviceList.put(en.getKey(), en.getI18n());
            // Integer.valueOf(...).equals does not unbox the scope, so a null scope would fall
            // through both branches without throwing.
            if (Integer.valueOf(1).equals(en.getScope())) {
                nodeDeviceList.put(en.getKey(), en.getI18n());
            } else if (Integer.valueOf(0).equals(en.getScope())) {
                nodeDeviceList.put(en.getKey(), en.getI18n());
                trafficDeviceList.put(en.getKey(), en.getI18n());
                autoDoorDeviceList.put(en.getKey(), en.getI18n());
                eleDeviceList.put(en.getKey(), en.getI18n());
            }
        }
    }
}
