/*
 * Lists map area types by a numeric key, which is the EnumId. Each type also has a display name,
 * an i18n key and stType, which marks BUFFER and STORAGE as storage areas (1) and the rest as
 * general areas (2).
 */
package com.melrerel.common.map.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

/**
 * MapAreaType枚举类
 *
 */
@EnumEntity(module = "map_area_type")
public enum MapAreaTypeEnum {

    /**
     * Keys are sparse and do not follow ordinals; ELEVATOR has ordinal 5 but key 106, so match on
     * getKey(), not ordinal().
     */
    BUFFER(1, "缓冲区", 1, "buffer"),
    STORAGE(2, "存储区", 1, "storage"),
    BLANK(100, "普通区", 2, "blank"),
    TRAFFIC_CONTROL(102, "交通管制区", 2, "traffic_control"),
    AUTO_DOOR(103, "自动门", 2, "auto_door"),
    ELEVATOR(106, "电梯", 2, "elevator");

    /**
     * 枚举项唯一ID
     */
    @EnumId
    private Integer key;

    /**
     * 区域名称
     */
    private String name;

    /**
     * 区域分类 1-存储 2-一般
     */
    private Integer stType;

    /**
     * 区域名称-多语言使用
     */
    @I18n
    private String i18n;

    MapAreaTypeEnum() {
    }

    MapAreaTypeEnum(Integer key, String name, Integer stType, String i18n) {
        this.key = key;
        this.name = name;
        this.stType = stType;
        this.i18n = i18n;
    }

    public Integer getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Integer getStType() {
        return stType;
    }

    public String getI18n() {
        return i18n;
    }
}
