/*
 * Keeps device activity records in Redis hashes, one hash per device type, name and capability,
 * with the device name as the field. update writes a record under that key and getOne reads it
 * back. getLock gives a Redisson lock keyed by device name alone, so it spans all types and
 * capabilities of that name.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/**
 * <p>
 * 监控设备活跃度
 *
 */
public class MonitorDeviceActivityHelper {
    public static final String KEY = "rattletrap:device:monitor:activity:";
    private static final String LOCK_KEY = KEY + "lock:";

    public static RLock getLock(String deviceName) {
        return SpringContextUtil.getBean(RedissonClient.class).getLock(LOCK_KEY + deviceName);
    }

    public static RattletrapDeviceActivity getOne(String deviceName,
                                                  String deviceType, String capability) {
        Object obj = RattletrapLettuceClient.getInstance().hget(
                KEY + deviceType + ":" + deviceName + ":" + capability, deviceName);
        if (null == obj) {
            return null;
        }
        // The stored object is turned into RattletrapDeviceActivity by a JSON round trip, whatever
        // form hget returns; a missing entry gives null.
        return JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
    }

    public static void update(RattletrapDeviceActivity rattletrapDeviceActivity, String capability) {
        RattletrapLettuceClient.getInstance().hset(KEY + rattletrapDeviceActivity.deviceType
                        + ":" + rattletrapDeviceActivity.deviceName + ":" + capability,
                rattletrapDeviceActivity.deviceName, rattletrapDeviceActivity);
    }
}
