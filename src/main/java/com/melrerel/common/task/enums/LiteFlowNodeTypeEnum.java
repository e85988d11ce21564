/*
 * Lists the flow node types, each with a key as enum id, a Chinese remark, a shape of circle or
 * rect and an i18n key. It also publishes them once as a list of LiteFlowNodeType objects.
 */
package com.melrerel.common.task.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;
import com.melrerel.common.task.dto.LiteFlowNodeType;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 流程节点类型枚举
 */
@EnumEntity(module = "tusk_lite_flow_node_type")
public enum LiteFlowNodeTypeEnum {

    START("start", "开始", "circle", "start"),
    END("end", "结束", "circle", "end"),
    CALL_ELE("callEle", "呼叫电梯", "rect", "call_ele"),
    OPEN_ELE_DOOR("openEleDoor", "开电梯门", "rect", "open_ele_door"),
    CLOSE_ELE_DOOR("closeEleDoor", "关电梯门", "rect", "close_ele_door"),
    OPEN_AUTO_DOOR("openAutoDoor", "开自动门", "rect", "open_auto_door"),
    CLOSE_AUTO_DOOR("closeAutoDoor", "关自动门", "rect", "close_auto_door"),
    CUSTOM("custom", "自定义", "rect", "custom");

    @EnumId
    private String key;

    private String remark;

    private String shape;
    @I18n
    private String i18n;

    public static final List<LiteFlowNodeType> nodeTypeList = new ArrayList<>();

    static {
        // Enum constants are built before this static block runs, so every getter already returns
        // its value; entries follow declaration order, START first and CUSTOM last, and the remark
        // is left out.
        for (LiteFlowNodeTypeEnum en : LiteFlowNodeTypeEnum.values()) {
            LiteFlowNodeType nodeType = new LiteFlowNodeType(en.getKey(), en.getI18n(), en.getShape());
            nodeTypeList.add(nodeType);
        }
    }

    public String getKey() {
        return key;
    }

    public String getRemark() {
        return remark;
    }

    public String getShape() {
        return shape;
    }

    public String getI18n() {
        return i18n;
    }

    LiteFlowNodeTypeEnum() {}

    /**
     * The second argument is the remark and the fourth the i18n key, so CALL_ELE gets i18n
     * call_ele while its key is callEle.
     */
    LiteFlowNodeTypeEnum(String key, String remark, String shape, String i18n) {
        this.key = key;
        this.remark = remark;
        this.shape = shape;
        this.i18n = i18n;
    }
}
