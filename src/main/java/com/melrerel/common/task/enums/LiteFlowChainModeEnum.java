/*
 * Lists the two chain execution modes, each with a numeric mode marked as the enum id, an i18n key
 * and a Chinese remark.
 */
package com.melrerel.common.task.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

/**
 * @Description: 流程链执行模式
 */
@EnumEntity(module = "tusk_lite_flow_chain_mode")
public enum  LiteFlowChainModeEnum {

    /**
     * Declared out of numeric order, so NOTICE_LEAVE has ordinal 0 but mode 2; look a mode up by
     * getMode, not by ordinal.
     */
    NOTICE_LEAVE(2,"noticeLeave", "通知离开"),APPLY_ENTRY(1,"applyEntry", "申请进入");

    @EnumId
    private Integer mode;
    @I18n
    private String i18n;
    private String remark;

    public Integer getMode() {
        return mode;
    }

    public String getI18n() {
        return i18n;
    }

    public String getRemark() {
        return remark;
    }

    LiteFlowChainModeEnum(){}

    LiteFlowChainModeEnum(Integer mode,String i18n,String remark){
        this.mode=mode;
        this.i18n=i18n;
        this.remark=remark;
    }


}
