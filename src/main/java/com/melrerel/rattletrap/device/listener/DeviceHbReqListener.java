/*
 * Keeps each device's latest heartbeat JSON in static in-memory maps and builds the heartbeat
 * reply. doHb first requires a registration record from DeviceRegReqListener. It then stamps time,
 * name and type onto the message, checks timeliness, stores it through update, and fills the
 * default reply template from it. update keys the record as "deviceType:deviceName". When
 * DeviceStatusReqListener holds a status with a tuskServiceId, update also files the same object
 * under that service id. Both maps are static, so every instance and the static getters see the
 * same data.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.config.DefaultDeviceHeartbeatConfig;
import com.melrerel.rattletrap.core.DeviceRecordHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;

import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 心跳
 */
@Component
public class DeviceHbReqListener implements ChannelAwareMessageListener {
    private static final Logger log = LoggerFactory.getLogger(DeviceHbReqListener.class);

    @Autowired
    private DeviceRecordHelper deviceRecordHelper;

    /**
     * The key is "deviceType:deviceName" (type first, e.g. "t1:d1"), and the value is the last
     * heartbeat object stored for that device.
     */
    private static final HashMap<String, JSONObject> DEVICE_HB_MAP = new HashMap<>(1000);

    /**
     * The outer key is the tuskServiceId taken from the device status record; the inner map uses
     * the same "type:name" keys as DEVICE_HB_MAP.
     */
    private static final HashMap<Integer, HashMap<String, JSONObject>> TUSK_SERVICE_DEVICE_HB_MAP = new HashMap<>(10);

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;

    @Override
    public void onMessage(Message message, Channel channel) {
        // The body is decoded with the platform default charset and logged; it is not parsed here,
        // whereas doHb takes an already parsed JSONObject.
        String msg = new String(message.getBody());
        log.info("onMessage: msg={}", msg);
    }

    public static HashMap<Integer, HashMap<String, JSONObject>> getTuskServiceDeviceHbMap() {
        return TUSK_SERVICE_DEVICE_HB_MAP;
    }

    public static JSONObject getOne(String deviceName, String deviceType) {
        return DEVICE_HB_MAP.get(deviceType + ":" + deviceName);
    }
    public static JSONObject getOneByDeviceId(String deviceId) {
        // A linear scan over all heartbeats compares each record's "id" field; it returns the
        // first match in HashMap iteration order, or null when none matches.
        return DEVICE_HB_MAP.values().stream().filter(jsonObject -> Objects.equals(deviceId, jsonObject.getString("id"))).findFirst().orElse(null);
    }

    public static void update(JSONObject jsonObject) {
        // An empty or missing type is defaulted first, so the status lookup and the map key both
        // use "other" instead of an empty or null type.
        if (StringUtil.isEmpty(jsonObject.getString("deviceType"))) {
            jsonObject.put("deviceType", "other");
        }

        JSONObject deviceStatus = DeviceStatusReqListener.getOne(jsonObject.getString("deviceName"),jsonObject.getString("deviceType"));
        // The per-service index is updated only when a status record exists and carries a
        // tuskServiceId; otherwise the heartbeat goes into DEVICE_HB_MAP alone.
        if (null != deviceStatus) {
            Integer tuskServiceId = deviceStatus.getInteger("tuskServiceId");
            if (null != tuskServiceId) {
                updateDeviceHb4TuskServiceId(jsonObject, tuskServiceId);
            }
        }

        DEVICE_HB_MAP.put(getKey(jsonObject), jsonObject);
    }

    private static String getKey(JSONObject jsonObject) {
        return jsonObject.getString("deviceType") + ":" + jsonObject.getString("deviceName");
    }

    public static void updateDeviceHb4TuskServiceId(JSONObject deviceHb, Integer tuskServiceId) {
        // The id is stored as a string. The same object is then put into both maps, so this field
        // is also visible through DEVICE_HB_MAP.
        deviceHb.put("tuskServiceId", tuskServiceId.toString());
        TUSK_SERVICE_DEVICE_HB_MAP.computeIfAbsent(tuskServiceId, k -> new HashMap<>(10)).put(getKey(deviceHb), deviceHb);
        LogUtil.trace(deviceHb.getString("deviceName"), "[DEVICE_HEARTBEAT][UPDATE]: tuskServiceId={} deviceName={} {}", tuskServiceId, deviceHb.getString("deviceName"), deviceHb);
    }

    public Object doHb(JSONObject jsonObject) throws Exception {
        // String.valueOf turns a missing id into the text "null" rather than failing.
        String deviceName = String.valueOf(jsonObject.get("id"));
        String deviceType = DeviceStatusReqListener.getDeviceType(jsonObject);
        JSONObject reg = deviceRegReqListener.getOne(deviceName, deviceType);
        // An unregistered device gets a null reply, and its heartbeat is not stored.
        if (null == reg) {
            log.warn("[DEVICE_REG] deviceName={} reg is null", deviceName);
            return null;
        }

        jsonObject.put("time", DateUtil.currentMilli());
        jsonObject.put("deviceName", String.valueOf(jsonObject.get("id")));
        jsonObject.put("deviceType", deviceType);

        // The timeliness check runs on the stamped message before it is stored.
        deviceRecordHelper.validateMessageTimeliness(jsonObject, "[ACCEPT][DEVICE_HB]");

        DeviceHbReqListener.update(jsonObject);

        // A helper device name of "*" logs heartbeats for every device; any other value logs only
        // the device with that exact name.
        if ("*".equals(deviceRecordHelper.getDeviceName())) {
            LogUtil.debug(jsonObject.getString("deviceName"), "deviceInfo=REPORT_HEARTBEAT {}", jsonObject);
        } else if (jsonObject.getString("deviceName").equals(deviceRecordHelper.getDeviceName())) {
            LogUtil.debug(jsonObject.getString("id"),"[DEVICE_HEARTBEAT][UPDATE]: deviceName={} {}", jsonObject.get("id"), jsonObject);
        }

        JSONObject rspJson = DefaultDeviceHeartbeatConfig.tusk();
        // JsonParseUtil.parse fills a fresh default template from the heartbeat fields.
        rspJson = JsonParseUtil.parse(rspJson, jsonObject);
        return rspJson;
    }

    public void delete(String deviceName, String deviceType) {
        // This removes the entry only from DEVICE_HB_MAP; per-service entries are removed through
        // deleteByServiceId or deleteAllByServiceId.
        DEVICE_HB_MAP.remove(deviceType + ":" + deviceName);
    }

    public void deleteAll() {
        DEVICE_HB_MAP.clear();
        TUSK_SERVICE_DEVICE_HB_MAP.clear();
    }

    public void deleteAllByServiceId(Integer tuskServiceId) {
        // This drops the whole inner map for that service, while the records in DEVICE_HB_MAP keep
        // their tuskServiceId field.
        TUSK_SERVICE_DEVICE_HB_MAP.remove(tuskServiceId);
    }

    public void deleteByServiceId(String deviceName,String deviceType, Integer tuskServiceId) {
        // An unknown service id makes this a no-op.
        if (null != DeviceHbReqListener.getTuskServiceDeviceHbMap().get(tuskServiceId)) {
            DeviceHbReqListener.getTuskServiceDeviceHbMap().get(tuskServiceId).remove(deviceType+":"+deviceName);
        }
    }
}
