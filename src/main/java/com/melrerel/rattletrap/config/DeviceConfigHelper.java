/*
 * Holds device configs in a static in-memory map keyed by device type and then by device name, and
 * updateAll mirrors them into one Redis hash per device type. Every read here uses only the
 * in-memory map, never Redis, so it sees only what updateAll has loaded in this process. deleteAll
 * clears both the Redis keys and the map. getClientProtocol4ReadingList and the activity lookups
 * build on getList and getOne.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceConfigHelper {
    private static final String KEY = "rattletrap:config:device:";
    /**
     * The outer key is the device type, which is also the Redis key suffix; the inner key is the
     * device name. getMapZ also looks under a null type key, which HashMap allows.
     */
    private static final Map<String, Map<String, DeviceConfig>> DEVICE_TYPE_AND_DEVICE_CONFIG_MAP = new HashMap<>();

    public static DeviceConfig getOne(String deviceName, String deviceType) {
        Map<String, DeviceConfig> deviceConfigMap = DEVICE_TYPE_AND_DEVICE_CONFIG_MAP.get(deviceType);
        // Returns null when either the type or the name is missing.
        if (null != deviceConfigMap && null != deviceConfigMap.get(deviceName)) {
            return deviceConfigMap.get(deviceName);
        }
        return null;
    }

    /**
     * Groups configs into ClientProtocolForReading buckets through contains and indexOf, so the
     * result depends on that class's equals. Example: if configs 1 and 3 produce equal protocols,
     * three configs give two buckets and the first holds two configs.
     */
    public static List<ClientProtocolForReading> getClientProtocol4ReadingList() {
        List<ClientProtocolForReading> clientProtocolList = new ArrayList<>();
        List<DeviceConfig> list = getList();
        for (DeviceConfig deviceConfig : list) {
            ClientProtocolForReading clientProtocol = new ClientProtocolForReading(deviceConfig);
            if (!clientProtocolList.contains(clientProtocol)) {
                clientProtocol.getConfigList().add(deviceConfig);
                clientProtocolList.add(clientProtocol);
            } else {
                // 当前列表包含属性相同的配置
                clientProtocolList.get(clientProtocolList.indexOf(clientProtocol)).getConfigList().add(deviceConfig);
            }
        }
        return clientProtocolList;
    }

    public static List<DeviceConfig> getList() {
        // Builds a new list on each call, and its order follows HashMap iteration, which is not
        // defined.
        List<DeviceConfig> res = new ArrayList();
        DEVICE_TYPE_AND_DEVICE_CONFIG_MAP.values().forEach(deviceConfigMap -> res.addAll(deviceConfigMap.values()));
        return res;
    }

    private static Set keys() {
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    public static void deleteAll() {
        Set<String> set = keys();
        for (String key : set) {
            RattletrapLettuceClient.getInstance().del(key);
        }
        DEVICE_TYPE_AND_DEVICE_CONFIG_MAP.clear();
    }

    /**
     * In memory, putAll replaces a type's whole inner map, but in Redis hmset only adds or
     * overwrites fields. A device name dropped from a type therefore disappears from memory but
     * stays in Redis.
     */
    public static void updateAll(Map<String, Map<String, DeviceConfig>> map) {
        for (Map.Entry<String, Map<String, DeviceConfig>> entry : map.entrySet()) {
            RattletrapLettuceClient.getInstance().hmset(KEY + entry.getKey(), entry.getValue());
        }
        DEVICE_TYPE_AND_DEVICE_CONFIG_MAP.putAll(map);
    }

    /**
     * When a charging device type has no config under its own type, the lookup retries under the
     * null type. The result defaults to 1 when no config or mapZ is found. Example: a charging
     * type with no entry, plus a null-type entry with mapZ 3, returns 3.
     */
    public static Integer getMapZ(String deviceName, String deviceType) {
        DeviceConfig deviceConfig = getOne(deviceName,deviceType);
        if (null == deviceConfig && DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            deviceConfig = getOne(deviceName,null);
        }
        if (null != deviceConfig && null != deviceConfig.getMapZ()) {
            return deviceConfig.getMapZ();
        }
        return 1;
    }

    /**
     * Returns the live static map, so any change a caller makes affects all lookups.
     */
    public static Map<String, Map<String, DeviceConfig>> getMap() {
        return DEVICE_TYPE_AND_DEVICE_CONFIG_MAP;
    }

    /**
     * Takes the first activity whose uid matches and copies it into a RattletrapDeviceActivity
     * through a JSON round trip.
     */
    public static RattletrapDeviceActivity getDeviceActivityByUid(String deviceName, String deviceType, String uid) {
        DeviceConfig deviceConfig = getOne(deviceName, deviceType);
        if (null == deviceConfig) {
            return null;
        }
        DeviceActivity deviceActivity = deviceConfig.getDeviceActivityList().stream().filter(activity -> activity.getUid().equals(uid)).findFirst().orElse(null);
        return JSON.parseObject(JSON.toJSONString(deviceActivity), RattletrapDeviceActivity.class);
    }
    /**
     * Same lookup as getDeviceActivityByUid, matching on the activity name instead of the uid.
     */
    public static RattletrapDeviceActivity getDeviceActivityByName(String deviceName, String deviceType, String name) {
        DeviceConfig deviceConfig = getOne(deviceName, deviceType);
        if (null == deviceConfig) {
            return null;
        }
        DeviceActivity deviceActivity = deviceConfig.getDeviceActivityList().stream().filter(activity -> activity.getName().equals(name)).findFirst().orElse(null);
        return JSON.parseObject(JSON.toJSONString(deviceActivity), RattletrapDeviceActivity.class);
    }
}
