package com.melrerel.common.task.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备基类
 */
@Data
@NoArgsConstructor
public abstract class AbstractDevice {
    /**
     * 设备名称
     */
    public String deviceName;

    /**
     * 设备类型
     */
    public String deviceType;

    /**
     * 设备id
     */
    public String deviceId;

    /**
     * 唯一标识
     */
    public String uuid;

    /**
     * 指令序号
     */
    public String cmd_seq;

    /**
     * tusk服务id
     */
    public Integer serviceId;

    /**
     * 状态
     */
    public String status;

    /**
     * 来源
     */
    public String source;

    /**
     * 触发类型
     */
    public String triggeredType;

    /**
     * 类型
     */
    public String type;

    /**
     * 区域编码
     */
    public String areaCode;

    /**
     * 数据编码
     */
    public String dataCode;

    /**
     * 时间(毫秒)
     */
    public Long time;

    /**
     * 坐标
     */
    public Integer x;
    /**
     * Coordinates are boxed Integers, so y and z, like x, may be null when a device reports no
     * position; null is distinct from 0.
     */
    public Integer y;
    public Integer z;
}
