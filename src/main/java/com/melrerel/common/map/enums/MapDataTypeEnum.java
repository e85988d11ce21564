/*
 * Lists map point types. Each has a numeric EnumId key, a display name, the string value stored
 * for it, a category (1 docking, 2 workstation), a one-letter short key, a key code and an i18n
 * key. A static block collects the keys of the workbench, buffer and storage types into
 * WORK_TYPE_LIST.
 */
package com.melrerel.common.map.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

import java.util.ArrayList;
import java.util.List;

/**
 * MapDataType枚举类
 *
 */
@EnumEntity(module = "map_data_type")
public enum MapDataTypeEnum {

    PLAIN(1, "普通点位", "plain", 1, "E", 69, "plain"),
    PARKING(2, "停车位", "parking", 1, "P", 80, "parking"),
    QUEUE(3, "排队位", "queue", 1, "Q", 81, "queue"),
    CHARGING(10, "充电位", "charging", 1, "A", 65, "charging"),

    WORKBENCH(40, "工位", "workbench", 2, "W", 87, "workbench"),
    BUFFER(41, "缓冲位", "buffer", 2, "B", 66, "buffer"),
    STORAGE(42, "存储位", "storage", 2, "S", 83, "storage"),
    /**
     * PASS shares shortKey "P" with PARKING, so shortKey does not identify a type uniquely;
     * keyCode (88 versus 80) and key (50 versus 2) do.
     */
    PASS(50, "途经点", "pass", 2, "P", 88, "pass"),
    DEVICE(60, "设备点", "device", 2, "D", 89, "device");

    /**
     * 枚举项唯一ID
     */
    @EnumId
    private Integer key;

    /**
     * 点位名称
     */
    private String name;

    /**
     * 点位类型 DB 对应的 value值
     */
    private String value;

    /**
     * 分类 1-停靠 2-工位
     */
    private Integer type;

    /**
     * 简称
     */
    private String shortKey;

    /**
     * keyCode
     */
    private Integer keyCode;

    /**
     * 点位名称-多语言使用
     */
    @I18n
    private String i18n;

    /**
     * 工位点位类型范围
     */
    public final static List<Integer> WORK_TYPE_LIST = new ArrayList<>();

    static {
        // Runs after the constants exist, so getKey() is set, and the list becomes [40, 41, 42].
        // PASS and DEVICE are category 2 yet left out, so a type-2 check and a list check disagree
        // for them.
        WORK_TYPE_LIST.add(WORKBENCH.getKey());
        WORK_TYPE_LIST.add(BUFFER.getKey());
        WORK_TYPE_LIST.add(STORAGE.getKey());
    }

    MapDataTypeEnum() {
    }

    MapDataTypeEnum(Integer key, String name, String value, Integer type, String shortKey, Integer keyCode, String i18n) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.type = type;
        this.shortKey = shortKey;
        this.keyCode = keyCode;
        this.i18n = i18n;
    }

    public Integer getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Integer getType() {
        return type;
    }

    public String getShortKey() {
        return shortKey;
    }

    public Integer getKeyCode() {
        return keyCode;
    }

    public String getI18n() {
        return i18n;
    }
}
