/*
 * Declares device operations keyed mostly by device name and capability: saving, fetching and
 * resetting device activity, saving device chains, resetting capabilities or deleting devices
 * matched by a query spec and value, reading robot and charge info as raw maps, and resetting or
 * applying device triggers.
 */
package com.melrerel.rattletrap.service;

import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;

import java.util.Map;

public interface RattletrapService {
    void saveDeviceActivity(RattletrapDeviceActivity deviceActivity) throws Exception;

    void reset(String deviceName, String capability);

    void saveDeviceChain(DeviceChain deviceChain);

    RattletrapDeviceActivity getDeviceActivity(String deviceName, String capability) throws Exception;

    void resetCapability(String querySpec, String queryValue, String filterCapability) throws Exception;

    void deleteDevice(String querySpec, String queryValue) throws Exception;

    Map getRobotInfo();

    Map getChargeInfo();

    void resetDeviceTrigger(String deviceName, String capability1, String capability2);

    void optDeviceTrigger(DeviceTrigger deviceTrigger) throws Exception;
}
