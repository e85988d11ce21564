package com.melrerel.rattletrap.config.enums;

/**
 * 充电桩故障状态枚举
 */
public enum ChgErrStatusEnum {
    /**
     * Only status 0 has a constant. name holds its display label.
     */
    NORMAL(0, "正常");

    private int status;
    private String name;

    ChgErrStatusEnum(int status, String name) {
        this.status = status;
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
