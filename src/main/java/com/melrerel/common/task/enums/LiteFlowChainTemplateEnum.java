/*
 * Lists the chain templates; each key is the enum id, and each i18n key is that key followed by
 * Template, such as elevator and elevatorTemplate.
 */
package com.melrerel.common.task.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;

@EnumEntity(module = "tusk_lite_flow_chain_template")
public enum LiteFlowChainTemplateEnum {

    BLANK_TEMPLATE("blank", "blankTemplate", "默认模板"),
    ELEVATOR_TEMPLATE("elevator", "elevatorTemplate", "电梯模板"),
    AUTO_DOOR_TEMPLATE("autoDoor", "autoDoorTemplate", "自动门模板"),
    TRAFFIC_CONTROL_TEMPLATE("trafficControl", "trafficControlTemplate", "交通管制模板");

    /**
     * Keys differ across all four constants, so a key maps back to exactly one template.
     */
    @EnumId
    private String key;
    @I18n
    private String i18n;
    private String remark;

    public String getKey() {
        return key;
    }

    public String getI18n() {
        return i18n;
    }

    public String getRemark() {
        return remark;
    }

    LiteFlowChainTemplateEnum() {
    }

    LiteFlowChainTemplateEnum(String key, String i18n, String remark) {
        this.key = key;
        this.i18n = i18n;
        this.remark = remark;
    }


}
