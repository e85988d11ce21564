/*
 * Mutable Lombok data holder that extends DeviceActivity with per-activity robot state: movement
 * target, step progress, sent command records, sequence and completion markers. The generated
 * equals and hashCode compare only the fields declared here, while toString also prints the
 * superclass part.
 */
package com.melrerel.rattletrap.core;

import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.task.dto.TaskLotharDetailDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * capabilities starts as an empty HashMap under no-argument construction, but the all-arguments
 * constructor assigns whatever map is passed, including null.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class RattletrapDeviceActivity extends DeviceActivity {

    /**
     * 存储记录机器人移动的坐标（终点）
     */
    private Object path;

    /**
     * map动画动作是否完成
     */
    private Map<String, Boolean> capabilities = new HashMap<>();

    /**
     * 看看机器人响应到哪一步了，多步骤的时候才会使用
     */
    private String currentRsp;

    /**
     * 请求信息
     */
    private String from;

    /**
     * 消息格式
     */
    private String msgFormat;

    // 机器人子任务需要用到该字段，该字段主要用于记录总任务的信息
    private TaskLotharDetailDto taskLotharDetailDto;

    // 已发送的MERLIN命令信息列表
    private List<MerlinDeviceCmdInfo> merlinDeviceCmdInfoList;

    /**
     * Rattletrap连接中的CmdSeq
     */
    private Object rattletrapCmdSeq;

    // lhd返回的是multibit，用于lighthouse判断动作是否完成
    private String lhd;

    // 对应的lhd的action
    private String lhdAction;

    /**
     * 设备名称与lhd组成的唯一标识
     */
    private String deviceNameWithLhd;

    /**
     * 机器人名称
     */
    private String robotName;

    /**
     * 货架车运送类型
     */
    private Integer carrierType;
}
