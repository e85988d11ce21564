/*
 * Lists five task states with display data: a status string equal to the constant name, a Chinese
 * name, an icon style, an i18n key formed as state_ plus the status, and a button colour taken
 * from EnumBtnColorEnums. The status carries the EnumId mark and the colour the BtnColor mark.
 */
package com.melrerel.common.task.enums;

import com.melrerel.common.core.annotation.BtnColor;
import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.enums.EnumBtnColorEnums;

/**
 * @Description: 任务状态枚举
 */
@EnumEntity(module = "task_status_hook")
public enum  TaskStatusHookEnum {

    /**
     * Because each status equals its constant name, valueOf(getStatus()) returns the same
     * constant.
     */
    CREATED("CREATED", "创建", "success", "state_CREATED", EnumBtnColorEnums.GREEN.getType()),
    WAITING("WAITING", "等待中", "primary", "state_WAITING", EnumBtnColorEnums.BLUE.getType()),
    EXECUTING("EXECUTING", "执行中", "warning", "state_EXECUTING", EnumBtnColorEnums.YELLOW.getType()),
    EXCEPTION("EXCEPTION", "异常", "danger", "state_EXCEPTION", EnumBtnColorEnums.RED.getType()),
    COMPLETED("COMPLETED", "完成", "info", "state_COMPLETED", EnumBtnColorEnums.GREY.getType());

    @EnumId
    private String status;

    private String name;

    private String icon;

    private String i18n;

    @BtnColor
    private String btnColor;


    TaskStatusHookEnum(){}

    TaskStatusHookEnum(String status,String name,String icon,String i18n,String btnColor){
        this.status=status;
        this.name=name;
        this.icon=icon;
        this.i18n=i18n;
        this.btnColor=btnColor;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getI18n() {
        return i18n;
    }

    public String getBtnColor() {
        return btnColor;
    }
}
