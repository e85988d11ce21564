/*
 * Defines the editable attributes of map nodes, edges and areas, each with a key, label, input
 * widget type, display context (show), i18n key, default value and optional option-set module.
 * When the enum class initialises, a static block walks every constant in declaration order, turns
 * it into a MapAnchorField and files it into per-scope lists. Node and area attributes are also
 * filtered by their show value. Adding a constant with a node, line or area scope places it in the
 * matching lists with no other change.
 */
package com.melrerel.common.map.enums;

import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.I18n;
import com.melrerel.common.map.dto.MapAnchorField;

import java.util.ArrayList;
import java.util.List;

/**
 * MapAnchorField枚举类
 *
 */
@EnumEntity(module = "map_anchor_field")
public enum MapAnchorFieldEnum {

    /**
     * Node-scope attributes. Switch fields carry an Integer default of 0 or 1, while input and
     * select fields carry null. Show "all" also puts a field in NODE_NON_BUSINESS_LIST; "work"
     * keeps it only in NODE_LIST.
     */
    ROTATE_D("rotateD", "旋转避障距离", "node", "input", "all", "rotationAvoidDist", null , null),
    MAX_W("maxW", "旋转角速度", "node", "input", "all", "rotationAngleSpeed", null , null),
    DIR("dir", "切换角度", "node", "input", "all", "toggleAngle", null , null),
    ELE_CODE("eleCode", "电梯码", "node", "input", "work", "elevatorCode", null, null),
    /**
     * R_ID_ON_NODE and R_ID_ON_EDGE share the i18n key enterVehicleNum, and the two vehicle-group
     * fields share enterVehicle, so they are told apart only by key and scope.
     */
    R_ID_ON_NODE("rIdOnNode", "驶入车号", "node", "select", "all", "enterVehicleNum", null , null),
    R_GRP_ON_NODE("rGrpOnNode", "驶入车组", "node", "multiselect", "all", "enterVehicle", null, null),
    CARRIER_ANGLE("carrierAngle", "货架角度", "node", "input", "work", "carrierAngle", null, null),
    TRIGGER_POINT("triggerPoint", "触发点位", "node", "input", "work", "triggerPoint", null, null),
    SLAM_ONLINE_FLAG("slamOnlineFlag", "slam上线点标志", "node", "switch", "all", "onlinePointMark", 0, null),
    NARROW_FLAG("narrowFlag", "窄储位标志", "node", "switch", "work", "narrowFlag", 0, null),
    ONLY_FORK("onlyFork", "长号-叉臂独立", "node", "switch", "work", "longNO", 0, null),
    NO_SCAN("noScan", "盲取", "node", "switch", "work", "noScan", 0, null),
    IS_ROTATABLE("isRotatable", "可旋转", "node", "switch", "all", "rotatable", 1, null),
    IS_ENABLE("isEnable", "启用", "node", "switch", "work", "enable", 1, null),
    ATTACHED_DEVICES("attachedDevices", "关联设备", "node", "multiselect", "work", "attachedDevices", null, null),
    R_GRP_FOR_TASK("rGrpForTask", "点位任务限制车组", "node", "multiselect", "work", "rGrpForTask", null, null),

    /**
     * Edge attributes. The line branch ignores show, so each of these lands in LINE_LIST whatever
     * its show value.
     */
    MAX_V("maxV", "线速度", "line", "input", "all", "maximumSpeed", null ,  null),
    LASER_D("laserD", "前向避障距离", "line", "input", "all", "forwardDistance", null ,  null),
    LASER_A("laserA", "A侧避障距离", "line", "input", "all", "ADistance", null ,  null),
    LASER_B("laserB", "B侧避障距离", "line", "input", "all", "BDistance", null ,  null),
    OBS_RUN_TYPE("obsRunType", "避障模式", "line", "input", "all", "obstacleAvoidanceMode", null , null),
    RUN_MODE("runMode", "特殊运动模式", "line", "input", "all", "specialSportMode", null , null),
    R_ID_ON_EDGE("rIdOnEdge", "驶入车号", "line", "select", "all", "enterVehicleNum", null , null),
    R_GRP_ON_EDGE("rGrpOnEdge", "驶入车组", "line", "multiselect", "all", "enterVehicle", null, null),
    MOVE_TYPE("moveType", "移动方式", "line", "input", "all", "moveType", null , null),

    /**
     * The field key is "cap", not the constant name, and show "merlin" routes it into
     * AREA_MERLIN_LIST.
     */
    ROBOT_CAP("cap", "机器人容量", "area", "input", "merlin", "robotCap", null , null),
    /**
     * The default "OTHER" is the key of TrafficModeEnum.OTHERS, and the module "traffic_mode"
     * matches that enum's EnumEntity module, which ties this select field to its options.
     */
    TRAFFIC_MODE("trafficMode", "交管方式", "area", "select", "traffic", "trafficMode", "OTHER", "traffic_mode")
    ;

    /**
     * 枚举项唯一ID
     */
    @EnumId
    private String key;

    /**
     * 枚举项备注
     */
    private String remark;

    /**
     * 枚举范围 node - 点位字段 line - 边线字段 area - 区域字段
     */
    private String scope;

    /**
     * 字段类型
     */
    private String type;

    /**
     * 哪里可以显示
     */
    private String show;

    /**
     * 多语言字符串
     */
    @I18n
    private String i18n;

    /**
     * 默认值
     */
    private Object defValue;

    /**
     * 枚举模块
     */
    private String module;

    /**
     * 节点属性列表
     */
    public final static List<MapAnchorField> NODE_LIST = new ArrayList<>();
    /**
     * 非业务节点属性列表(show 为 all 的节点属性)
     */
    public final static List<MapAnchorField> NODE_NON_BUSINESS_LIST = new ArrayList<>();
    /**
     * 线属性列表
     */
    public final static List<MapAnchorField> LINE_LIST = new ArrayList<>();
    /**
     * 区域属性列表
     */
    public final static List<MapAnchorField> AREA_LIST = new ArrayList<>();
    /**
     * merlin 区域属性列表
     */
    public final static List<MapAnchorField> AREA_MERLIN_LIST = new ArrayList<>();
    /**
     * 交通管制区域属性列表
     */
    public final static List<MapAnchorField> AREA_TRAFFIC_LIST = new ArrayList<>();
    static {
        // Runs after all constants are built, so values() returns them fully populated and in
        // declaration order, which becomes the order within each list.
        for (MapAnchorFieldEnum en : MapAnchorFieldEnum.values()) {
            // The show value is not passed to MapAnchorField and is used only below to pick lists.
            // The same object goes into the general list and any filtered list, so a change to it
            // shows in both.
            MapAnchorField anchorField = new MapAnchorField(en.getKey(), en.getRemark(), en.getScope(), en.getType(), en.getI18n(), en.getDefValue(), en.getModule());
            // A scope other than node, line or area matches no case, and that field then ends up
            // in no list.
            switch (en.getScope()) {
                case "node":
                    NODE_LIST.add(anchorField);

                    // Calling equals on getShow() needs a non-null show, and every constant sets
                    // one. Of the 16 node fields, the 7 with show "all" land here, for example
                    // ROTATE_D and IS_ROTATABLE but not ELE_CODE, which is "work".
                    if (en.getShow().equals("all")) {
                        NODE_NON_BUSINESS_LIST.add(anchorField);
                    }
                    break;
                case "line":
                    LINE_LIST.add(anchorField);
                    break;
                case "area":
                    // 公共区域显示项
                    AREA_LIST.add(anchorField);
                    // Every area field enters AREA_LIST. Since show can equal only one of merlin
                    // or traffic, each field is added to at most one narrower list.
                    if(en.getShow().equals("merlin")){
                        AREA_MERLIN_LIST.add(anchorField);
                    }
                    if(en.getShow().equals("traffic")){
                        AREA_TRAFFIC_LIST.add(anchorField);
                    }
                    break;
            }
        }
    }

    MapAnchorFieldEnum() {
    }

    MapAnchorFieldEnum(String key, String remark, String scope, String type, String show, String i18n, Object defValue, String module) {
        this.key = key;
        this.remark = remark;
        this.scope = scope;
        this.type = type;
        this.show = show;
        this.i18n = i18n;
        this.defValue = defValue;
        this.module = module;
    }

    public String getKey() {
        return key;
    }

    public String getRemark() {
        return remark;
    }

    public String getScope() {
        return scope;
    }

    public String getType() {
        return type;
    }

    public String getShow() {
        return show;
    }

    public String getI18n() {
        return i18n;
    }

    /**
     * Returns an Integer for switch fields, the String "OTHER" for TRAFFIC_MODE and null for the
     * rest, so callers cannot assume a single type.
     */
    public Object getDefValue() {
        return defValue;
    }

    public String getModule() {
        return module;
    }
}
