/*
 * Defines the AGV status codes, each with a Chinese display name and a type of 1 or 2. When the
 * enum class is initialised, it also builds a static lookup from numeric code to name.
 */
package com.melrerel.rattletrap.config.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * AGV状态枚举
 * <p>
 *
 */

public enum AgvStatusEnum {

    /**
     * AGV当前状态
     * */
    IDLE(0,"空闲",1), RUNNING(1,"运行中",1), LINE(2,"直线运动中",1), ROT(3,"旋转中",1),
    CURVE(4,"弧线",1), ADJUST(5,"调整",1), STOP(6,"停车",1), FORK_OUT(7,"伸叉",2), FORK_IN(8,"收叉",2),
    SYN_OUT(9,"同步退出",2), SYN_IN(10,"同步进入",2), LIFT_UP(11,"举升",2),
    LIFT_DOWN(12,"下放",2), CHARGING(13,"充电中",1), CHARGE_CONN(14,"连接充电站",2),
    CHARGE_STOP(15,"停止充电",2), BE_BLOCKED(16,"遇障停车",1), REMOTE_CTRL(17,"遥控控制",2),
    PAUSE(23,"暂停",1), FULL_CHARGING(28,"满充中",2), OFFLINE(30,"离线",1),
    ERR_BEGIN(128,"异常状态",1), EMERGENCY_STOP(129,"急停按钮触发",1), COLLISION(130,"碰撞告警触发",1),
    IN_ALARM(131,"告警",1), ACTUATOR_ERROR(132,"机构异常",1),
    WORKING(91,"工作中",2), GET_TRAY_ID_ERROR(150,"取货托盘码错误",2);


    /**
     * Numeric status code, used as the key in the lookup map below.
     */
    private int code;

    private String name;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Every listed constant sets this to either 1 or 2.
     */
    private int type;

    public int getType() {
        return type;
    }

    /**状态码到状态名称的映射*/
    public static final Map<Integer,String> AGV_STATUS_MAP = new HashMap<>();

    static {
        // This loop runs in the static initialiser after all constants exist, so every constant's
        // code is present. All listed codes are distinct, so no entry overwrites another.
        for (AgvStatusEnum objectEnum : AgvStatusEnum.values()) {
            AGV_STATUS_MAP.put(objectEnum.getCode(),objectEnum.getName());
        }
    }

    /**
     * A constant declared without arguments would get code 0, a null name and type 0; every listed
     * constant uses the three-argument constructor instead.
     */
    AgvStatusEnum(){

    }

    AgvStatusEnum (int code, String name, int type){
        this.code = code;
        this.name = name;
        this.type = type;
    }
}
