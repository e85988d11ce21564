/*
 * Lombok data record of one device's latest command sequence and completion status for a task
 * detail.
 */
package com.melrerel.rattletrap.core;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Under the no-args constructor cmdSeq and status start as empty strings rather than null; equals
 * compares every field here, including both timestamps.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RattletrapDeviceActivityState {

    private String deviceName;

    private String cmdSeq="";

    // 用于lighthouse判断动作是否完成的标志
    private String status="";

    /**
     * 设备类型
     */
    private String deviceType;

    /**
     * 标记唯一对应的taskDetail
     */
    private String uid;


    /**
     * 任务子单Id
     */
    private String taskDetailId;

    // 消息时间
    private long time;

    // 消息发送时间
    private long cmdSendTime;
}
