/*
 * Provides reset endpoints that clear device records held by the device listeners, Redis hash
 * stores and activity helpers, plus an endpoint returning the MQTT configuration. The per-device
 * reset first deletes each AGV or charging device from the listeners. During that loop it collects
 * Redis hash keys per device type and device names per map z, then runs the Redis deletions in
 * batches afterwards. The full reset clears every store without filtering by device.
 */
package com.melrerel.rattletrap.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.LocalDateTimeUtil;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rattletrap/naga")
@Profile("!test")
public class NagaController {
    private static final Logger log = LoggerFactory.getLogger(NagaController.class);
    @Autowired
    private DeviceRegReqListener deviceRegReqListener;
    @Autowired
    private DeviceHbReqListener deviceHbReqListener;
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;
    @Autowired
    private DeviceOamReqListener deviceOamReqListener;
    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;
    @Autowired
    private PaladinHelper paladinHelper;
    @Autowired
    private MqttConfig mqttConfig;
    @Autowired
    private RattletrapDeviceActivityStateHelper rattletrapDeviceActivityStateHelper;
    /**
     * Epoch milliseconds of the latest /reset call, shared process-wide through this static field
     * and null until the first reset.
     */
    public static Long resetStartTime;

    @PostMapping("/reset")
    public HttpResult reset(@RequestBody JSONObject jsonObject) throws Exception {
        // The current LocalDateTime is read as UTC+8 to turn it into epoch milliseconds. It is
        // recorded before any validation, so a reset that later throws still updates it.
        resetStartTime = LocalDateTimeUtil.now().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        JSONArray simDevices = jsonObject.getJSONArray("simDevices");
        Map<String, List<String>> rattletrapKeyAndDeviceNamesMap = new HashMap<>(2);
        Map<Integer, List<String>> zAndDeviceIdsMap = new HashMap<>(1);
        // Devices whose type is in neither the AGV nor the charging list are skipped entirely.
        for (int i = 0; i < simDevices.size(); i++) {
            JSONObject simDevice = simDevices.getJSONObject(i);
            String deviceName = simDevice.getString("devId");
            String deviceType = simDevice.getString("devType");
            if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)
                    || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
                // An exception here stops the loop after earlier devices were already removed from
                // the listeners, but before any of the batched Redis deletions below run.
                if (null == simDevice.getJSONObject("devStatus")) {
                    throw new Exception("重置失败，未知设备名称[" + deviceName + "]设备类型[" + deviceType + "]的设备状态");
                }
                Integer z = simDevice.getJSONObject("devStatus").getInteger("cooZ");
                if (null == z) {
                    throw new Exception("重置失败，未知设备名称[" + deviceName + "]设备类型[" + deviceType + "]的z坐标");
                }
                // rattletrap 三大listener
                deviceRegReqListener.delete(deviceName, deviceType);
                deviceHbReqListener.delete(deviceName, deviceType);
                deviceStatusReqListener.delete(deviceName, deviceType);
                // Names are grouped per device type: two devices a and b of type T give the entry
                // rattletrap:device:oam:T -> [a, b], so only one hash-key deletion per type
                // follows the loop.
                String oamKey = "rattletrap:device:oam:" + deviceType;
                List<String> rattletrapDeviceIds = rattletrapKeyAndDeviceNamesMap.get(oamKey) == null ? new ArrayList<>()
                        : rattletrapKeyAndDeviceNamesMap.get(oamKey);
                rattletrapDeviceIds.add(deviceName);
                rattletrapKeyAndDeviceNamesMap.put(oamKey, rattletrapDeviceIds);
                // When map z resolves to a service id, heartbeat and status records are also
                // removed under that id; otherwise only the plain deletes above apply.
                Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(z);
                if (null != tuskServiceId) {
                    deviceHbReqListener.deleteByServiceId(deviceName, deviceType, tuskServiceId);
                    deviceStatusReqListener.deleteByServiceId(deviceName, deviceType, tuskServiceId);
                }
                // 按z坐标收集待清理的paladin设备
                List<String> paladinDeviceIds = zAndDeviceIdsMap.get(z) == null ? new ArrayList<>()
                        : zAndDeviceIdsMap.get(z);
                // Same get-or-create grouping by z: devices at z = 1 and z = 2 give two entries,
                // each later deleted through its own Paladin client.
                paladinDeviceIds.add(deviceName);
                zAndDeviceIdsMap.put(z, paladinDeviceIds);
            }
        }

        // All collected per-type keys are deleted in one call to the shared client; the map is
        // empty when no device qualified.
        RattletrapLettuceClient.getInstance().deleteHashKeys(rattletrapKeyAndDeviceNamesMap);
        for (Map.Entry<Integer, List<String>> entry : zAndDeviceIdsMap.entrySet()) {
            // A z without a Paladin client is skipped, leaving that z's devices' Paladin and
            // Merlin hash data in place.
            PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByMapZ(entry.getKey());
            if (null == paladinLettuceClient) {
                continue;
            }
            // The same device-name list serves as the field list for each of the six Paladin and
            // Merlin hashes.
            Map<String, List<String>> keyAndDeviceNamesMap = new HashMap<>(6);
            keyAndDeviceNamesMap.put("paladin:device:status", entry.getValue());
            keyAndDeviceNamesMap.put("paladin:device_cmd_sts_update", entry.getValue());
            keyAndDeviceNamesMap.put("paladin:device:activity", entry.getValue());
            keyAndDeviceNamesMap.put("merlin:device_cmd", entry.getValue());
            keyAndDeviceNamesMap.put("merlin:hist:task", entry.getValue());
            keyAndDeviceNamesMap.put("merlin:task", entry.getValue());
            paladinLettuceClient.deleteHashKeys(keyAndDeviceNamesMap);
        }
        // Alarms are cleared for all devices, not only those named in the request.
        deviceAlarmReqListener.deleteAll();
        return HttpResult.success();
    }

    @DeleteMapping("/resetAll")
    public HttpResult resetAll() {
        // Each store is cleared unconditionally, including the OAM listener and Paladin data that
        // /reset handles per device.
        deviceRegReqListener.deleteAll();
        deviceHbReqListener.deleteAll();
        deviceStatusReqListener.deleteAll();
        deviceAlarmReqListener.deleteAll();
        deviceOamReqListener.deleteAll();
        paladinHelper.resetAllPaladin();
        ExecutingPaladinDeviceActivityHelper.deleteAll();
        ExecutingRattletrapDeviceActivityHelper.deleteAll();
        rattletrapDeviceActivityStateHelper.deleteAll();
        log.debug("[DEVICE][RESET]：reset all!!!");
        return HttpResult.success();
    }

    @GetMapping("/getMqttInfo")
    public HttpResult getMqttConfig() {
        // The config is serialised to JSON text and parsed back, so the response carries a
        // JSONObject of its serialised properties rather than the bean itself.
        return HttpResult.success(JSONObject.parseObject(JSON.toJSONString(mqttConfig)));
    }
}
