package com.melrerel.rattletrap.core;

import com.melrerel.common.task.enums.TaskStatusLegoEnum;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-args constructor leaves status as the empty string. The three-argument constructor starts
 * it at CREATED.
 */
@Data
@NoArgsConstructor
public class RattletrapLotharTaskState {

    private String deviceName;

    private String deviceType;

    /**
     * 任务子单Id
     */
    private String taskDetailId;

    /**
     * TaskStatusLegoEnum
     */
    private String status = "";

    // 最近一次回调时间
    private long time;

    /**
     * time is not set here and stays 0 until a callback records it.
     */
    public RattletrapLotharTaskState(String deviceName, String deviceType, String taskDetailId) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.taskDetailId = taskDetailId;
        this.status = TaskStatusLegoEnum.CREATED.getStatus();
    }
}
