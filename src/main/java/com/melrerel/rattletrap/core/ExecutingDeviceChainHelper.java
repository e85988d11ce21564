/*
 * Keeps a process-local HashMap of executing device chains, keyed "type:name", in front of
 * DeviceChainHelper. getOne reads the local map first and loads from DeviceChainHelper on a miss,
 * while update and delete write to both stores. getMap reads DeviceChainHelper directly, but
 * getChainListByAgvNo scans only the local map, so it sees only chains already loaded or updated
 * here.
 */
package com.melrerel.rattletrap.core;

import com.melrerel.common.device.dto.DeviceChain;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备链相关操作保持一致
 */

public class ExecutingDeviceChainHelper {
    private static final Logger log = LoggerFactory.getLogger(ExecutingDeviceChainHelper.class);

    /**
     * 设备链表（正在执行的）
     * key-[设备type]:[设备name]
     * value-该设备所有的活动任务
     */
    private static final HashMap<String, DeviceChain> EXECUTING_DEVICE_CHAIN_MAP = new HashMap<>(10);





    /**
     * 获取设备链表
     *
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @return 设备链表
     */
    public static DeviceChain getOne(String deviceName, String deviceType) {
        // Built inline in the same format as getKey, so a lookup finds what update stored.
        String key = deviceType + ":" + deviceName;
        DeviceChain deviceChain = EXECUTING_DEVICE_CHAIN_MAP.get(key);
        if (null == deviceChain) {
            // 加载远程缓存版本到本地
            deviceChain = DeviceChainHelper.getOne(deviceName,deviceType);
            if (null != deviceChain) {
                EXECUTING_DEVICE_CHAIN_MAP.put(getKey(deviceChain), deviceChain);
            }
        }
        return deviceChain;
    }



    /**
     * 更新设备链表
     *
     * @param deviceChain 设备链表
     */
    public static void update(DeviceChain deviceChain) {
        // 更新本地
        EXECUTING_DEVICE_CHAIN_MAP.put(getKey(deviceChain), deviceChain);
        // 更新远程
        DeviceChainHelper.update(deviceChain);
    }



    /**
     * 获取设备链KEY值
     *
     * @param deviceChain 设备链表
     * @return KEY值
     */
    private static String getKey(DeviceChain deviceChain) {
        // Type comes first; swapping the order would stop getOne and delete from finding entries.
        return deviceChain.getDeviceType() + ":" + deviceChain.getDeviceName();
    }



    /**
     * 删除设备链表
     *
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     */
    public static void delete(String deviceName, String deviceType) {
        // 清空本地
        EXECUTING_DEVICE_CHAIN_MAP.keySet().removeIf(key -> key.equals(deviceType + ":" + deviceName));
        // 清空远程
        DeviceChainHelper.delete(deviceName,deviceType);
    }



    /**
     * 获取设备链Map
     *
     * @return 设备链列表Map
     */
    public static Map<String, DeviceChain> getMap() {
        // This is the helper's map, not the local cache, so entries loaded only remotely also
        // appear.
        return DeviceChainHelper.getMap();
    }

    /**
     * 根据agv编号获取设备链
     *
     * @param deviceName agv编号
     * @return 名称包含该编号的第一个设备链，没有则为null
     */
    public static DeviceChain getChainListByAgvNo(String deviceName){
        // Matching is by substring on the chain name, so "AGV1" also matches a name containing
        // "AGV10", and the first match follows HashMap iteration order, which is unspecified.
        return EXECUTING_DEVICE_CHAIN_MAP
                .values()
                .stream()
                .filter(o -> o.getName().contains(deviceName))
                .findFirst()
                .orElse(null);
    }



}
