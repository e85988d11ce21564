/*
 * Keeps device triggers only in Redis: one hash per device, with trigger ids as fields. There is
 * no in-memory copy, so each read goes to Redis. getList scans the keys to collect triggers for
 * every device, and update and updateAll write single triggers or whole maps.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceTriggerConfigHelper {
    private static final String KEY = "rattletrap:config:trigger:";

    public static DeviceTrigger getOne(String deviceName, String deviceType, String triggerId) {
        // The key joins the type and name with a colon; for example, type "X" and name "d1" give
        // "rattletrap:config:trigger:X:d1".
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType + ":" + deviceName, triggerId);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj), DeviceTrigger.class);
    }

    public static List getList() {
        List res = new ArrayList<>();
        Set<String> set = keys();
        for (String key : set) {
            // Only the last two colon-separated parts are used, so the colons in the prefix don't
            // matter. A device name that itself contains a colon would be split differently.
            String[] strArray = key.split(":");
            String deviceType = strArray[strArray.length - 2];
            String deviceName = strArray[strArray.length - 1];
            // Hash values are added as stored, not converted to DeviceTrigger as getOne does, and
            // empty results are skipped.
            List list = getList(deviceType, deviceName);
            if (CollectionUtil.isNotEmpty(list)) {
                res.addAll(list);
            }
        }
        return res;
    }

    private static Set keys() {
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    public static List getList(String deviceType, String deviceName) {
        return RattletrapLettuceClient.getInstance().hGetList(KEY + deviceType + ":" + deviceName);
    }

    public static void deleteAll() {
        Set<String> set = keys();
        for (String key : set) {
            RattletrapLettuceClient.getInstance().del(key);
        }
    }

    /**
     * Outer keys must already have the "type:name" form, because only the prefix is added in
     * front.
     */
    public static void updateAll(Map<String, Map<String, DeviceTrigger>> map) {
        for (Map.Entry<String, Map<String, DeviceTrigger>> entry : map.entrySet()) {
            RattletrapLettuceClient.getInstance().hmset(KEY + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes or replaces one trigger field and leaves the device's other triggers untouched.
     */
    public static void update(DeviceTrigger deviceTrigger) {
        RattletrapLettuceClient.getInstance().hset(KEY + deviceTrigger.getDeviceType() + ":" + deviceTrigger.getDeviceName(), deviceTrigger.getTriggerId(), deviceTrigger);
    }
}
