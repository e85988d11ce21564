/*
 * Lists the three pick-up preference modes. Each has a two-character key, a Chinese remark, the
 * field name getType and an i18n key. All three share the field, and their @EnumId keys differ: 01
 * for NORMAL_GET_FIRST_TYPE, 11 for ONLY_FORK_GET_FIRST_TYPE and 10 for ONLY_FORK_GET_TYPE.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "device_get_type")
public enum DeviceGetTypeEnum {
    NORMAL_GET_FIRST_TYPE("01", "标准优先", "getType","normalGetFirstType"),
    ONLY_FORK_GET_FIRST_TYPE("11","长号优先", "getType","onlyForkGetFirstType"),
    ONLY_FORK_GET_TYPE("10","仅长号", "getType","onlyForkGetType");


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

    DeviceGetTypeEnum() {
    }

    DeviceGetTypeEnum(String key, String remark, String field, String i18n) {
        this.key = key;
        this.remark = remark;
        this.field = field;
        this.i18n = i18n;
    }
}
