/*
 * Lists nine task states with the same kind of display data as the other status enums: a status
 * equal to the constant name, a Chinese name, an icon style, an i18n key of state_ plus the status
 * and a button colour from EnumBtnColorEnums. It also builds AFTER_CALLBACK_STATUS from three of
 * these states.
 */
package com.melrerel.common.task.enums;

import com.melrerel.common.core.annotation.BtnColor;
import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.enums.EnumBtnColorEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 任务状态枚举
 */
@EnumEntity(module = "task_status_lego")
public enum  TaskStatusLegoEnum {

    CREATED("CREATED", "创建", "success", "state_CREATED", EnumBtnColorEnums.GREEN.getType()),
    EXECUTING("EXECUTING", "执行中", "warning", "state_EXECUTING", EnumBtnColorEnums.YELLOW.getType()),
    /**
     * CALLBACK and CALLBACKING share the warning icon and the yellow button colour, so only
     * status, name and i18n key set them apart.
     */
    CALLBACK("CALLBACK", "已回传", "warning", "state_CALLBACK",EnumBtnColorEnums.YELLOW.getType()),
    COMPLETED("COMPLETED", "完成", "info", "state_COMPLETED", EnumBtnColorEnums.GREY.getType()),
    PAUSED("PAUSED", "挂起", "danger", "state_PAUSED", EnumBtnColorEnums.RED.getType()),
    EXCEPTION("EXCEPTION", "异常", "danger", "state_EXCEPTION", EnumBtnColorEnums.RED.getType()),
    CANCELING("CANCELING", "取消中", "info", "state_CANCELING", EnumBtnColorEnums.GREY.getType()),
    CANCELED("CANCELED", "已取消", "danger", "state_CANCELED", EnumBtnColorEnums.RED.getType()),
    CALLBACKING("CALLBACKING", "回传中", "warning", "state_CALLBACKING", EnumBtnColorEnums.YELLOW.getType());

    @EnumId
    private String status;

    private String name;

    private String icon;

    private String i18n;

    @BtnColor
    private String btnColor;

    /**
     * 回传以后的状态
     */
    public static final List<String> AFTER_CALLBACK_STATUS = new ArrayList<>();
    static {
        // Constants exist before this block runs, so the list holds CANCELED, CALLBACK and
        // COMPLETED in that order; CALLBACKING and CANCELING are not in it, so a contains check on
        // CALLBACKING returns false.
        AFTER_CALLBACK_STATUS.add(CANCELED.getStatus());
        AFTER_CALLBACK_STATUS.add(CALLBACK.getStatus());
        AFTER_CALLBACK_STATUS.add(COMPLETED.getStatus());
    }

    TaskStatusLegoEnum(){}

    TaskStatusLegoEnum(String status,String name,String icon,String i18n,String btnColor){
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
