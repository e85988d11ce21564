/*
 * Lists the movement direction preferences as four-character strings that use the same position
 * layout as the move capability keys. Each also has a Chinese remark, the field name moveType and
 * an i18n key.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "device_move_type")
public enum DeviceMoveTypeEnum {
    /**
     * A single 1 marks one preferred direction, as 1000 for forward first or 0001 for right first.
     * Two or four 1s give those directions equal weight, as 0011 for left and right. The keys
     * 1100, 0011 and 1111 are the same strings used in the move capability enum.
     */
    FORTH_FIRST_MOVE_TYPE("1000","前进优先", "moveType","forthFirstMoveType"),
    BACK_FIRST_MOVE_TYPE("0100","后退优先", "moveType","backFirstMoveType"),
    FORTH_BACK_MOVE_TYPE("1100","前后同权", "moveType","forthBackMoveType"),
    LEFT_FIRST_MOVE_TYPE("0010","左移优先", "moveType","leftFirstMoveType"),
    RIGHT_FIRST_MOVE_TYPE("0001","右移优先", "moveType","rightFirstMoveType"),
    LEFT_RIGHT_MOVE_TYPE("0011","左右同权", "moveType","leftRightMoveType"),
    ALL_DIRECTION_MOVE_TYPE("1111","四向同权", "moveType","allDirectionMoveType");

    /**
     * 4位表示移动方向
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

    DeviceMoveTypeEnum() {
    }

    DeviceMoveTypeEnum(String key, String remark, String field, String i18n) {
        this.key = key;
        this.remark = remark;
        this.field = field;
        this.i18n = i18n;
    }
}
