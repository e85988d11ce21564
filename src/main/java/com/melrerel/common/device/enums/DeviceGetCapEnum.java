/*
 * Lists the two pick-up capabilities a device can have. Each has a two-character key, a Chinese
 * remark, the field name getCap and an i18n key. Both constants share the same field, so only the
 * key and i18n tell them apart: 01 for NORMAL_GET_CAP and 11 for ONLY_FORK_GET_CAP.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "device_get_cap")
public enum DeviceGetCapEnum {

    NORMAL_GET_CAP("01", "标准-相对潜入", "getCap","normalGetCap"),
    ONLY_FORK_GET_CAP("11", "长号-叉臂独立", "getCap","onlyForkGetCap");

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

    DeviceGetCapEnum() {
    }

    DeviceGetCapEnum(String key, String remark, String field, String i18n) {
        this.key = key;
        this.remark = remark;
        this.field = field;
        this.i18n = i18n;
    }
}
