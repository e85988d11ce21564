/*
 * Debug filter that re-feeds a device's pending paladin activity into the normal activity intake.
 * It reads the device status, takes its tuskServiceId to find the matching paladin Redis client,
 * and reads the device's entry from the paladin:device:activity hash. Only an entry whose
 * triggeredType is merlinArea is passed to DeviceActivityReqListener.doPaladinSource. A missing
 * status, service id or client throws from hutool Assert with the placeholders filled from the
 * given arguments.
 */
package com.melrerel.rattletrap.debug;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.device.listener.DeviceActivityReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebugCreateActivityFilter implements DebugDeviceFilter {

    private static final Logger log = LoggerFactory.getLogger(DebugCreateActivityFilter.class);

    @Autowired
    private DeviceActivityReqListener deviceActivityReqListener;

    @Override
    public boolean doFilter(String type, String name) throws Exception {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(name, type);
        Assert.notNull(deviceStatus, "[DEBUG_DEVICE][CMD_STATUS]:deviceType={} deviceName={} the device status doesn't exist", type, name);

        // The service id in the status decides which paladin instance holds this device's data.
        Integer tuskServiceId = deviceStatus.getInteger("tuskServiceId");
        Assert.notNull(tuskServiceId, "[DEBUG_DEVICE][CMD_STATUS]:deviceType={} deviceName={} the tuskServiceId in device status doesn't exist", type, name);

        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        Assert.notNull(paladinLettuceClient, "[PALADIN_REDIS]: tuskServiceId={} the corresponding paladin doesn't exist", tuskServiceId);

        // The raw hash value is turned into a JSON string and parsed back, giving a JSONObject
        // whatever form the client returned it in.
        JSONObject paladinDeviceActivity = JSONObject.parseObject(JSONObject.toJSONString(paladinLettuceClient.hget("paladin:device:activity", name)));
        // Activities triggered any other way are ignored here.
        if (!ObjectUtil.isEmpty(paladinDeviceActivity) && "merlinArea".equals(paladinDeviceActivity.getString("triggeredType"))) {
            // Tagged with the DEVICE_DEBUG code; the third argument is passed as null.
            deviceActivityReqListener.doPaladinSource(DebugEnum.DEVICE_DEBUG.getCode(), paladinDeviceActivity, null);
        }

        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }
}
