package com.melrerel.rattletrap.component.liteflow.protocol;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;

import java.util.Map;

/**
 * Delivers one activity's request to a device. Every sender shown returns null.
 */
public interface Sender {
    String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String,Object> logInfoMap) throws Exception;
}
