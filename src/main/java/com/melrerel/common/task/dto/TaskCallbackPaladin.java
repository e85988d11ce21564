/*
 * Lombok-generated data holder for a vehicle task status callback, with builder and both
 * constructors; all six fields are reference types and may be null.
 */
package com.melrerel.common.task.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 小车任务状态回调实体类
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaskCallbackPaladin {

    private String taskId;

    private Integer index;

    private String taskDetailId;

    private String status;

    private String agvNo;

    private String containerNo;

}
