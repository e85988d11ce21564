/*
 * Stores map device configs in two Redis hashes, one for the "area" suffix and one for the "data"
 * suffix, with config codes as fields. The readers list or look up entries in either hash and
 * convert each stored value to MapDeviceConfig through a JSON round trip.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSON;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapDeviceConfigHelper {
    /**
     * These constants serve both as Redis key suffixes and as the outer keys that updateAll is
     * expected to receive.
     */
    public final static String AREA = "area";
    public final static String DATA = "data";
    private static final String KEY = "rattletrap:config:map:device:";

    public static List<MapDeviceConfig> getAreaDeviceConfigList() {
        return getDeviceConfigList(AREA);
    }
    public static List<MapDeviceConfig> getDataDeviceConfigList() {
        return getDeviceConfigList(DATA);
    }
    /**
     * Converts each raw hash value into a MapDeviceConfig, in the order that hGetList returns
     * them.
     */
    private static List<MapDeviceConfig> getDeviceConfigList(String redisSufKey) {
        List<MapDeviceConfig> deviceConfigList = new ArrayList<>();
        List<Object> list = RattletrapLettuceClient.getInstance().hGetList(KEY + redisSufKey);
        for (Object obj : list) {
            MapDeviceConfig mapDeviceConfig = JSON.parseObject(JSON.toJSONString(obj),MapDeviceConfig.class);
            deviceConfigList.add(mapDeviceConfig);
        }
        return deviceConfigList;
    }
    /**
     * Returns null when the area hash has no field for this code.
     */
    public static MapDeviceConfig getOneByArea(String areaCode) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + AREA, areaCode);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj), MapDeviceConfig.class);
    }
    /**
     * Returns null when the data hash has no field for this code.
     */
    public static MapDeviceConfig getOneByData(String dataCode) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + DATA, dataCode);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj), MapDeviceConfig.class);
    }
    /**
     * Removes both hashes completely.
     */
    public static void deleteAll() {
        RattletrapLettuceClient.getInstance().del(KEY + AREA);
        RattletrapLettuceClient.getInstance().del(KEY + DATA);
    }
    /**
     * Each outer key is appended to the prefix, so only the keys "area" and "data" can be read
     * back by the getters.
     */
    public static void updateAll(Map<String, Map<String, MapDeviceConfig>> map) {
        for (Map.Entry<String, Map<String, MapDeviceConfig>> entry : map.entrySet()) {
            RattletrapLettuceClient.getInstance().hmset(KEY + entry.getKey(), entry.getValue());
        }
    }

}
