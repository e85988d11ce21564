/*
 * Keeps DeviceChain objects in Redis hashes, one hash per device type named
 * "rattletrap:device:chain:<deviceType>", with the device name as the field. Single reads convert
 * the stored value through a JSON round trip into DeviceChain. The list and map readers find every
 * hash by matching the KEY* pattern and gather their entries together.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备组
 **/
public class DeviceChainHelper {
    private static final Logger log = LoggerFactory.getLogger(DeviceChainHelper.class);

    public static final String KEY = "rattletrap:device:chain:";


    /**
     * 根据设备编码查询设备链路信息
     *
     * @param deviceName 设备编号
     * @param deviceType 设备类型
     * @return
     */

    public static DeviceChain getOne(String deviceName , String deviceType) {
        // Lookup is by type hash and then by name field; a missing entry is logged against the
        // device and yields null.
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType, deviceName);
        if (null == obj) {
            LogUtil.error(deviceName, "[DEVICE_CHAIN]: deviceName={} deviceType={} is nonexistent", deviceName, deviceType);
            return null;
        }
        // Serialising and reparsing turns whatever object the client returned into a DeviceChain.
        return JSON.parseObject(JSON.toJSONString(obj), DeviceChain.class);
    }

    /**
     * 根据设备类型更新指定类型设备链路信息
     *
     * @param deviceChain 设备链路对象
     */
    public static void update(DeviceChain deviceChain) {
        // hset replaces any existing entry with the same device type and name.
        RattletrapLettuceClient.getInstance().hset(KEY + deviceChain.getDeviceType(), deviceChain.getDeviceName(), deviceChain);
    }


    /**
     * 根据设备类型删除指定类型设备链路信息
     *
     * @param deviceName 设备编号
     * @param deviceType 设备类型
     */
    public static void delete(String deviceName , String deviceType) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType, deviceName);
    }

    /**
     * 模糊匹配设备类型获取设备链路集合
     *
     * @return
     */
    public static List getList() {
        List res = new ArrayList<>();
        Set set = keys();
        for (Object str : set) {
            // The device type is the last colon segment of the key, e.g.
            // "rattletrap:device:chain:lift" gives "lift".
            String[] strArray = ((String) str).split(":");
            String deviceType = strArray[strArray.length - 1];
            List list = getList(deviceType);
            // Empty hashes are skipped; the entries added are the client's raw values, not
            // converted to DeviceChain.
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }

            res.addAll(list);

        }

        return res;
    }


    /**
     * 获取设备链路集合 键值对
     *
     * @return
     */
    public static Map<String, DeviceChain> getMap() {
        // Keyed by device name alone, so chains with the same name under different types overwrite
        // one another, and the hash visited last wins.
        Map<String, DeviceChain> deviceChainHashMap = new HashMap<>();
        Set set = keys();
        for (Object str : set) {
            Map<Object, Object> map = RattletrapLettuceClient.getInstance().hmget((String) str);
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                deviceChainHashMap.put((String) entry.getKey(), JSON.parseObject(JSON.toJSONString(entry.getValue()), DeviceChain.class));
            }
        }
        return deviceChainHashMap;
    }

    /**
     * 根据设备类型获取列表
     *
     * @param deviceType 设备类型
     * @return
     */
    private static List getList(String deviceType) {
        return RattletrapLettuceClient.getInstance().hGetList(KEY + deviceType);
    }

    public static Set keys() {
        // Pattern match over every Redis key that starts with KEY.
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    /**
     * 未实现，始终返回 null
     *
     * @param deviceName 设备编号
     * @return
     */
    public static List<DeviceChain> getChainListByDeviceName(String deviceName) {
        return null;
    }

    /**
     * 根据设备编码查询设备链路信息
     *
     * @param deviceName 设备编号
     * @return
     */

    public static DeviceChain getChainListByAgvNo(String deviceName) {
        List list = getList();
        // Picks the first chain whose name contains deviceName as a substring, in key iteration
        // order, so "AGV1" would also match "AGV10".
        Object object = list.stream().filter(o -> JSONObject.parseObject(JSONObject.toJSONString(o), DeviceChain.class).getName().contains(deviceName)).findFirst().orElse(null);
        DeviceChain deviceChain = JSONObject.parseObject(JSONObject.toJSONString(object), DeviceChain.class);
        return deviceChain;
    }

}
