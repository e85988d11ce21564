/*
 * Lombok bean, also built through a builder, pairing a device's name and type with its numeric
 * group id.
 */
package com.melrerel.common.device.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备分组信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DeviceGroupInfoDto {

    private String deviceName;

    private String deviceType;
    
    private Long deviceGroup;
}
