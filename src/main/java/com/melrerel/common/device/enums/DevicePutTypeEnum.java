/*
 * Defines three put-type options, each holding a key, a remark, the field name putType shared by
 * all three, and an i18n label; the four-argument constructor only stores them and the getters
 * return them.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "device_put_type")
public enum DevicePutTypeEnum {
    NORMAL_PUT_FIRST_TYPE("01","标准优先","putType","normalPutFirstType"),
    ONLY_FORK_PUT_FIRST_TYPE("11","长号优先","putType","onlyForkPutFirstType"),
    ONLY_FORK_PUT_TYPE("10","仅长号","putType","onlyForkPutType");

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

    /**
     * All three constants use the four-argument constructor, so a constant built with this one
     * would have every field null.
     */
    DevicePutTypeEnum() {
    }

    DevicePutTypeEnum(String key, String remark, String field, String i18n) {
        this.key = key;
        this.remark = remark;
        this.field = field;
        this.i18n = i18n;
    }
}
