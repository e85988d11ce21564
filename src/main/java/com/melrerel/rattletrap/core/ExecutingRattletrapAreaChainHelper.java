/*
 * Stores the device chain of each area in a single local Redis hash, with the area code as field.
 * Values are written as objects and read back through a JSON round trip into
 * RattletrapDeviceChain.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.HashMap;
import java.util.Map;

public class ExecutingRattletrapAreaChainHelper {

    /**
     * One hash for all areas; each area code is a field in it, not part of the key.
     */
    public  static final String KEY = "rattletrap:area:activity:";

    public static RattletrapDeviceChain getOne(String areaCode) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY, areaCode);

        if (obj == null) {
            return null;
        }

        return JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceChain.class);
    }

    public static void update(String areaCode, RattletrapDeviceChain deviceChain) {
        RattletrapLettuceClient.getInstance().hset(KEY, areaCode, deviceChain);
    }

    /**
     * Returns an empty map when the hash has no fields; each field name is cast to String.
     */
    public static Map<String, RattletrapDeviceChain> getMap() {
        Map<String, RattletrapDeviceChain> res = new HashMap<>(10);

        Map<Object, Object> map = RattletrapLettuceClient.getInstance().hmget(KEY);

        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            String areaCode = (String) entry.getKey();
            RattletrapDeviceChain deviceChain = JSON.parseObject(JSON.toJSONString(entry.getValue()), RattletrapDeviceChain.class);
            res.put(areaCode, deviceChain);
        }

        return res;
    }
}
