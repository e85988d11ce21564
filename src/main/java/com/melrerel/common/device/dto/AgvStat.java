package com.melrerel.common.device.dto;

public class AgvStat {

    public enum AgvStatEnum {
        /**
         * code is the lowercase key. name is the Chinese display text.
         */
        IDLE("idle", "空闲"),
        ERROR("error", "异常"),
        CARRY("carry", "搬运中"),
        CHARGE("charge", "充电中");

        private String code;
        private String name;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        AgvStatEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
