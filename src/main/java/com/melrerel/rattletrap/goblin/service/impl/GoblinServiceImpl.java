/*
 * Builds a diagnostic snapshot of device state as a map of seven named sections. Five sections
 * come straight from static helpers (configs, groups, registrations, statuses, executing chains);
 * two are merged from the hashes read through every Paladin Lettuce client. Each call rebuilds the
 * map, so the result reflects the state at the time of the request.
 */
package com.melrerel.rattletrap.goblin.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.ExecutingDeviceChainHelper;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.goblin.service.GoblinService;
import com.melrerel.rattletrap.lothar.DeviceGroupHelper;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GoblinServiceImpl implements GoblinService {

    @Override
    public Object getDeviceInfo(JSONObject request) {
        Map<String, Object> res = new HashMap<>();

        // DEVICE_CONFIG_INFO
        res.put("DEVICE_CONFIG_INFO", DeviceConfigHelper.getMap());

        // DEVICE_GROUP_INFO
        res.put("DEVICE_GROUP_INFO", DeviceGroupHelper.getDeviceTypeAndGroupMap());

        // DEVICE_REG_INFO
        res.put("DEVICE_REG_INFO", DeviceRegReqListener.getDeviceTypeAndRegInfoMap());

        // DEVICE_STATUS_INFO
        res.put("DEVICE_STATUS_INFO", DeviceStatusReqListener.getDeviceStatusMapByTuskServiceId());

        // DEVICE_ACTIVITY_INFO
        res.put("DEVICE_ACTIVITY_INFO", getPaladinDeviceActivity(request));

        // MERLIN_DEVICE_CMD_INFO
        res.put("MERLIN_DEVICE_CMD_INFO", getMerlinDeviceCmd(request));

        // DEVICE_CHAIN_INFO
        res.put("DEVICE_CHAIN_INFO", ExecutingDeviceChainHelper.getMap());

        // Sections are keyed by fixed upper-case names, and the HashMap gives no order among them.
        return res;
    }

    private Object getMerlinDeviceCmd(JSONObject request) {
        Map<Object, Object> res = new HashMap<>();

        // Device commands from all clients are merged first, then area commands, so on a duplicate
        // field an area entry overwrites a device entry and a later client overwrites an earlier
        // one; with no clients the result is empty.
        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {
            Map<Object, Object> map = paladinLettuceClient.hmget("merlin:device_cmd");
            res.putAll(map);
        }
        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {
            Map<Object, Object> map = paladinLettuceClient.hmget("merlin:area_cmd");
            res.putAll(map);
        }
        return res;
    }

    private Object getPaladinDeviceActivity(JSONObject request) {
        Map<Object, Object> res = new HashMap<>();

        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        // Activity maps from all clients merge into one; where two clients hold the same field,
        // the value from the later client in the list is kept.
        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {
            Map<Object, Object> map = paladinLettuceClient.hmget("paladin:device:activity");
            res.putAll(map);
        }

        return res;
    }
}
