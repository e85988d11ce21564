/*
 * Enumerates tusk service sync states. Each state has a stored key, a Chinese display name and an
 * i18n key. The module annotation, EnumId on key and I18n on i18n mark which fields identify and
 * translate a constant for code that reads these annotations.
 */
package com.melrerel.common.system.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "tusk_service_status")
public enum  TuskServiceStatusEnum {
    OFFLINE("offline", "离线", "offline"),
    NOT_SYNC("not_sync", "未同步", "notSync"),
    SYNCING("syncing", "同步中", "syncing"),
    SYNC_SUCCESS("sync_success", "同步成功", "syncSuccess"),
    SYNC_FAIL("sync_fail", "同步失败", "syncFail");

    /**
     * Keys are snake_case while i18n values are camelCase. For multiword states the two differ,
     * for example not_sync versus notSync, so matching on the wrong field fails.
     */
    @EnumId
    private String key;
    private String name;
    @I18n
    private String i18n;
    TuskServiceStatusEnum(String key, String name, String i18n) {
        this.key = key;
        this.name = name;
        this.i18n = i18n;
    }

    /**
     * Leaves all three fields null. No constant uses it.
     */
    TuskServiceStatusEnum(){}

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getI18n() {
        return i18n;
    }
}
