/*
 * Lists the two area shapes, rect and circle. Each constant's shape id doubles as its i18n key,
 * and because shape is the EnumId, lookups use these lowercase strings.
 */
package com.melrerel.common.map.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

/**
 * MapAreaShape枚举类
 *
 */
@EnumEntity(module = "map_area_shape")
public enum MapAreaShapeEnum {

    RECT("rect", "rect"),
    CIRCLE("circle", "circle");

    /**
     * 枚举项唯一ID
     */
    @EnumId
    private String shape;

    /**
     * 形状名称-多语言使用
     */
    @I18n
    private String i18n;

    MapAreaShapeEnum() {
    }

    MapAreaShapeEnum(String shape, String i18n) {
        this.shape = shape;
        this.i18n = i18n;
    }

    public String getShape() {
        return shape;
    }

    public String getI18n() {
        return i18n;
    }
}
