/*
 * Collects constants for the automatic doors: device group ids as boxed Long, default ports as
 * primitive int, a default map Z value, alarm source names and flow component names.
 */
package com.melrerel.common.task.constants;

/**
 * <p>
 * 自动门常量
 * </p>
 */
public class RattletrapConstant {

    /**
     * 自动门设备分组 ID
     */
    public static class DeviceGroup {

        public static final Long E_GROUP = 1L;

        public static final Long F_GROUP = 2L;

    }

    /**
     * 自动门默认端口
     */
    public static class DefaultPort {

        /**
         * Primitive static final ints, so they are inlined as compile-time constants into any
         * class that reads them.
         */
        public static final int WS = 6652;

        public static final int UDP = 6088;

    }

    /**
     * 默认地图 Z 值
     */
    public static final int DEFAULT_MAP_Z = 1;

    /**
     * 告警来源
     */
    public static class Alarm {

        /**
         * Lowercase source identifiers, one per system, that an alarm origin can be tagged with.
         */
        public static final String FROM_MERLIN = "merlin";

        public static final String FROM_LOTHAR = "lothar";

        /**
         * 自动门
         */
        public static final String FROM_RATTLETRAP = "rattletrap";

    }

    /**
     * Component name strings, written in camelCase.
     */
    public static class LiteFlowCmp {

        public static final String CALLBACK_AREA_STATUS = "callbackAreaStatus";

        public static final String ENTER_DEVICE_CTRL = "enterDeviceCtrl";

        public static final String EXIT_DEVICE_CTRL = "exitDeviceCtrl";

        public static final String GET_ACTUAL_FLOOR = "getActualFloor";

    }

}
