package com.melrerel.rattletrap.core;

import com.melrerel.common.task.dto.TaskCallbackPaladin;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * <p>
 * Tusk task 回调参数
 * </p>
 **/
@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RattletrapTaskCallbackPaladin extends TaskCallbackPaladin{
    /**
     * 任务ID
     */
    private String taskDetailId;
    /**
     * 服务编号
     */
    private String serviceId;
    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 指令编号
     */
    private String cmdSeq;
}
