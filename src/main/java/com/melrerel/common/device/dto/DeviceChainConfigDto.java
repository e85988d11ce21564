package com.melrerel.common.device.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 设备工作流dto
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceChainConfigDto {
    /**
     * 设备名字
     */
    private String deviceName;
    /**
     * 配置
     */
    private Map<String, String> chainConfig;
}
