/*
 * Lists the navigation types. Each has a two-character key, a Chinese remark, the field name
 * naviType and an i18n key. The keys 01, 10 and 11 and the remarks match the navigation capability
 * enum, and only the field and i18n values differ.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "device_navi_type")
public enum DeviceNaviTypeEnum {
   QR_CODE_NAVI_TYPE("01", "二维码导航", "naviType","qrCodeNaviType"),
    SLAM_NAVI_TYPE("10","SLAM导航", "naviType","slamNaviType"),
    MIX_NAVI_TYPE("11","混合导航", "naviType","mixNaviType");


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

    DeviceNaviTypeEnum() {
    }

    DeviceNaviTypeEnum(String key,String remark, String field, String i18n) {
        this.key = key;
        this.remark = remark;
        this.field = field;
        this.i18n = i18n;
    }
}
