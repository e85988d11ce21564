package com.melrerel.rattletrap.config;

import com.melrerel.common.device.dto.DeviceConfig;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MapDeviceConfig {

    private String deviceName;

    private String deviceType;

    /**
     * areaCode or dataCode
     */
    private String code;

    private Integer areaType;

    /**
     * Only name and type are copied, so code and areaType stay null. A null deviceConfig throws
     * NullPointerException.
     */
    public MapDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceName = deviceConfig.getDeviceName();
        this.deviceType = deviceConfig.getType();
    }
}
