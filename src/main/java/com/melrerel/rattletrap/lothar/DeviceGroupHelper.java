/*
 * Reads device-to-group assignments kept in Redis, one hash per device type, each under a shared
 * key prefix plus the type. getDeviceTypeAndGroupMap finds every key with that prefix, takes the
 * type from the key's last colon-separated segment, reads that hash's values through getList and
 * builds a map from type to (device name → group). Single lookups read one field of the same
 * per-type hash. getDefaultGroup picks a fallback group from the type alone, without reading
 * Redis.
 */
package com.melrerel.rattletrap.lothar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.common.task.constants.RattletrapConstant;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <description> 设备的分组信息，保存在Redis中 </description>
 */
public class DeviceGroupHelper {

    /**
     * Prefix for every per-type hash; the full key is KEY + deviceType, so the pattern KEY + "*"
     * matches every type's hash.
     */
    private static final String KEY = RattletrapRedisKeyEnum.PREFIX_LOTHAR_DEVICE_GROUP.getValue();


    /**
     * <description> 获取所有的设备型号及设备名对应的分组 </description>
     *
     * @return java.util.Map<java.lang.String, java.util.Map < java.lang.String, java.lang.Long>>
     * Map<String, Map>
     * KEY  -  设备型号
     * VALUE -  Map【KEY-设备名称， VALUE-设备分组】
     */
    public static Map<String, Map<String, Long>> getDeviceTypeAndGroupMap() {

        Map<String, Map<String, Long>> map = new HashMap<>();
        Set set = keys();
        for (Object redisKey : set) {

            // The type is whatever follows the last colon, e.g. a key ending in ":X1" gives "X1";
            // getList rebuilds the key as KEY + type, so the two agree only when the type itself
            // has no colon.
            String[] keyParts = ((String) redisKey).split(":");
            String deviceType = keyParts[keyParts.length-1];
            // Put before the list is read, so a type whose hash is empty still appears, mapped to
            // an empty inner map.
            map.put(deviceType, new HashMap<>());
            List list = getList(deviceType);
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            // 转换list中的value -  设备与分组的JSON字符串封装
            for (Object item : list) {
                // Serializing and reparsing turns each value, in whatever form the client returned
                // it, into a JSONObject whose fields can be read by name.
                JSONObject deviceGroup = JSON.parseObject(JSON.toJSONString(item));
                String deviceName = deviceGroup.getString("deviceName");
                Long group = deviceGroup.getLong("deviceGroup");
                Map<String, Long> deviceNameAndGroupMap = map.get(deviceType);
                // A repeated device name overwrites the earlier entry, so the last value read
                // wins.
                deviceNameAndGroupMap.put(deviceName, group);
            }
        }
        return map;
    }

    /**
     * <description> 获取设备型号对应的分组列表 </description>
     *
     * @param deviceType 设备型号
     * @return java.util.List
     */
    public static List getList(String deviceType) {
        return RattletrapLettuceClient.getInstance().hGetList(KEY + deviceType);
    }

    private static Set keys() {
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    /**
     * Only F-series types get F_GROUP; every other type, including one not known to the enum, gets
     * E_GROUP.
     */
    public static Long getDefaultGroup(String deviceType) {
        if (DeviceTypeEnum.F_SERIES.contains(deviceType)) {
            return RattletrapConstant.DeviceGroup.F_GROUP;
        }
        // 其余型号使用默认分组
        return RattletrapConstant.DeviceGroup.E_GROUP;
    }


    public static JSONObject getDeviceGroupByDeviceTypeAndDeviceName(String deviceType, String deviceName) {
        // Reads the device's own field from its type's hash; a missing field gives null.
        Object value = RattletrapLettuceClient.getInstance().hget(KEY + deviceType, deviceName);
        if (null == value) {
            return null;
        }
        return JSONObject.parseObject(JSON.toJSONString(value));
    }

}
