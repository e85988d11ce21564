/*
 * Lombok data holder for an agv number and a task id, each defaulting to its own field name.
 */
package com.melrerel.rattletrap.core;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceActivityParam {

    private String agvNo = "agvNo";
    private String taskId = "taskId";
}
