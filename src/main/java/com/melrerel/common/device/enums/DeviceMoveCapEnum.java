/*
 * Lists the movement capabilities as four-character flag strings. Each also has a Chinese remark,
 * the field name moveCap and an i18n key.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "device_move_cap")
public enum DeviceMoveCapEnum {
    /**
     * Read by the key layout below, 1100 allows forward and back and 0011 allows left and right.
     * 1111 allows all four directions and is the union of the other two keys.
     */
    FORTH_BACK_MOVE_CAP("1100", "前后移动", "moveCap","forthBackMoveCap"),
    LEFT_RIGHT_MOVE_CAP("0011","左右移动", "moveCap","leftRightMoveCap"),
    ALL_DIRECTION_MOVE_CAP("1111","四向移动", "moveCap","allDirectionMoveCap");

    /**
     * 4位表示移动能力
     * 第一位：前移
     * 第二位：后移
     * 第三位：左移
     * 第四位：右移
     */
    @EnumId
    private String key;
    private String remark;
    private String field;

    @I18n
    private String i18n;

    public String getKey() {
        return key;
    }

    public String getRemark() {
        return remark;
    }

    public String getField() {
        return field;
    }

    public String getI18n() {
        return i18n;
    }

    DeviceMoveCapEnum() {
    }

    DeviceMoveCapEnum(String key, String remark, String field, String i18n) {
        this.key = key;
        this.remark = remark;
        this.field = field;
        this.i18n = i18n;
    }
}
