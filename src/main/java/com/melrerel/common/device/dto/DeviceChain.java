package com.melrerel.common.device.dto;

import com.melrerel.common.task.dto.AbstractDevice;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备工作流
 */
@Data
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class DeviceChain extends AbstractDevice {
    /**
     * liteFlow工作流名称
     */
    public String liteFlowChainName;
    /**
     * 名称
     */
    public String name;
    /**
     * 请求数据
     */
    public String request;
    /**
     * 触发设备活动流
     */
    public List<String> triggeredActivityKeys = new ArrayList<>();

    /**
     * 模式
     */
    private Integer mode;
}
