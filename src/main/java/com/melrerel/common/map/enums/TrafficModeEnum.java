/*
 * Lists the traffic-control modes an area can use, keyed by a String EnumId, each with an i18n
 * key.
 */
package com.melrerel.common.map.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

/**
 * 交管区域属性 - 交管方式key
 *
 */
@EnumEntity(module = "traffic_mode")
public enum TrafficModeEnum {
    
    TUSK("TUSK", "tusk"),

    /**
     * The constant is OTHERS but its key is "OTHER", without the s, and that key string is the
     * default of the TRAFFIC_MODE area attribute.
     */
    OTHERS("OTHER", "other");



    /**
     * 枚举项唯一ID
     */
    @EnumId
    private String key;

    /**
     * 多语言字符串
     */
    @I18n
    private String i18n;

    TrafficModeEnum() {
    }

    TrafficModeEnum(String key, String i18n) {
        this.key = key;
        this.i18n = i18n;
    }

    public String getKey() {
        return key;
    }

    public String getI18n() {
        return i18n;
    }
}
