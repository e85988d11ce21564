/*
 * Defines three colon-separated status key strings plus two nested groups of boxed Integer codes:
 * area passability states and Merlin area info codes.
 */
package com.melrerel.common.task.constants;

/**
 * <p>
 * 设备常量
 * </p>
 */
public class PaladinConstant {

    /**
     * Area and device status keys share the same three-part colon layout, differing only in the
     * middle segment.
     */
    public static final String STATUS_AREA = "paladin:area:status";

    public static final String STATUS_DEVICE = "paladin:device:status";

    /**
     * Has only two colon-separated segments; the last joins words with underscores.
     */
    public static final String CMD_STS_DEVICE = "paladin:device_cmd_sts_update";

    /**
     * <p>
     * 区域状态
     * </p>
     */
    public static class AreaStatus {

        /**
         * 可通行
         */
        public static final Integer PASSABLE = 1;

        /**
         * 不可通行
         */
        public static final Integer IMPASSABLE = 2;

        /**
         * 不可通行转可通行
         */
        public static final Integer IMPASSABLE_TO_PASSABLE = 3;

        /**
         * 可通行转不可通行
         */
        public static final Integer PASSABLE_TO_IMPASSABLE = 4;

    }

    /**
     * <p>
     * Merlin 区域信息码
     * </p>
     */
    public static class MerlinAreaInfoCode {

        /**
         * 申请进入
         */
        public static final Integer APPLY_ENTRY = 1;

        /**
         * 通知离开
         */
        public static final Integer NOTICE_LEAVE = 2;

    }

}
