/*
 * Holds one executing task with its timing, route and detail list as a Lombok bean with builder,
 * accessors, equality and both constructors; Jackson writes only non-null fields, so unset values
 * drop out of the JSON.
 */
package com.melrerel.common.task.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLotharExecutingDto implements Serializable {

    private String taskId; // 任务id
    private String status; // 任务状态
    private Integer deviceType; // 执行任务的设备类型
    private Integer carrierType; // 运行载具
    private String agvNo; // agv编号
    private Integer taskDetailCount; // 任务明细数量

    /*--------Date日期--------*/
    private Date createTime; // 派发时间
    private Date startTime; // 任务开始执行时间
    private Date endTime; // 任务执行结束时间

    private String legoName; // 乐高编号
    private Integer mapId; // 地图ID
    private Integer priority; // 优先级
    private String oriText; // 源点名称
    private String destText; // 终点名称
    private Integer carrierAngle; // 执行任务时载具角度
    /**
     * The false default applies only through the no-args constructor; the builder leaves this null
     * unless set, and then it is not serialized.
     */
    private Boolean isModified = false; // 是否已修改

    private Long updateTag;
    private List<TaskLotharDetailDto> taskLotharDetailDtoList;
}
