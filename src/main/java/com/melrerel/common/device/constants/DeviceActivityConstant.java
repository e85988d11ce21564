/*
 * String keys and values for device activities and work chains. Top-level constants are field
 * names. Nested classes group the values for the chain data source, task capabilities, trigger
 * data types, chain-name suffixes and default chain and activity names. The nested classes are
 * inner classes, but their compile-time constants are still read as
 * DeviceActivityConstant.Source.LOTHAR and the like.
 */
package com.melrerel.common.device.constants;

/**
 * 设备活动常量
 */
public class DeviceActivityConstant {

    /** 源，工作流数据使用类型 */
    public static final String SOURCE = "source";

    /**
     * Same text as the protocol field name in DeviceActivity.
     */
    public static final String PROTOCOL = "protocol";
    /**
     * 类型
     */
    public static final String ABS_DEVICE_TYPE = "type";

    /**
     * 活动
     */
    public static final String ACTIVITY = "activity";
    /**
     * 工作流
     */
    public static final String CHAIN = "chain";

    /**
     * 工作流数据源
     */
    public class Source{
        /**
         * Lothar
         */
        public static final String LOTHAR = "lothar";

        /**
         * Paladin
         */
        public static final String PALADIN = "paladin";
    }

    /**
     * 任务能力
     */
    public class Capability {
        /**
         * Capability values are camel case, unlike the upper-case chain and activity names further
         * down.
         */
        public static final String CREATE_TASK = "createTask";

        public static final String CONTINUE_TASK = "continueTask";

        public static final String CANCEL_TASK = "cancelTask";
    }

    /**
     * 工作流触发数据类型
     */
    public class TriggeredType {
        /**
         * AGV
         */
        public static final String AGV = "agv";

        /**
         * Merlin区域信息
         */
        public static final String MERLIN_AREA = "merlinArea";

        /**
         * Merlin数据信息
         */
        public static final String MERLIN_DATA = "merlinData";
    }

    /**
     * 工作流后缀
     */
    public class Suffix{
        /**
         * 申请进入
         */
        public static final String APPLY_ENTRY = "_APPLY_ENTRY";

        /**
         * 通知离开
         */
        public static final String NOTICE_LEAVE = "_NOTICE_LEAVE";

        /**
         * 移动
         */
        public static final String MOVE = "_MOVE";

        /**
         * 释放
         */
        public static final String RELEASE = "_RELEASE";
    }


    /**
     * 默认工作流配置
     */
    public class DefaultChainName{
        /**
         * 呼叫电梯
         */
        public static final String CALL_ELEVATOR = "CALL_ELEVATOR";
    }

    /**
     * 默认活动配置
     */
    public class DefaultActivityName{
        /**
         * 电梯移动
         */
        public static final String MOVE_ELEVATOR = "MOVE_ELEVATOR";

        /**
         * 电梯开门
         */
        public static final String OPEN_ELEVATOR_DOOR = "OPEN_ELEVATOR_DOOR";
    }


}
