/*
 * Holds one trigger point's settings and live state as a Lombok @Data bean built on
 * AbstractDevice. It carries the signal value and minimum hold time for activation and for
 * release, the current trigger status, and the uid of the activity that fired it.
 */
package com.melrerel.common.device.dto;

import com.melrerel.common.task.dto.AbstractDevice;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import lombok.Data;

@Data
public class DeviceTrigger extends AbstractDevice {
    // 触发点id
    private String triggerId;
    // 触发点名称
    private String triggerName;
    // 触发点当前状态
    private String triggerStatus;
    // 激活状态触发信号值
    private String startStatus;
    // 激活状态持续最小时间
    private Long startStatusTime;
    // 解除状态触发信号值
    private String endStatus;
    // 解除状态持续最小时间
    private Long endStatusTime;

    // 触发该触发点的活动uid
    private String triggerActivityUid;

    /**
     * Starts as the CREATED status text, so a trigger built with the no-arg constructor already
     * has a status. The full constructor replaces it with whatever is passed, null included.
     */
    private String status = TaskStatusLegoEnum.CREATED.getStatus();

    public DeviceTrigger(){}

    public DeviceTrigger(String triggerId, String triggerName, String triggerStatus, String startStatus, Long startStatusTime, String endStatus, Long endStatusTime, String triggerActivityUid, String status) {
        this.triggerId = triggerId;
        this.triggerName = triggerName;
        this.triggerStatus = triggerStatus;
        this.startStatus = startStatus;
        this.startStatusTime = startStatusTime;
        this.endStatus = endStatus;
        this.endStatusTime = endStatusTime;
        this.triggerActivityUid = triggerActivityUid;
        this.status = status;
    }
}
