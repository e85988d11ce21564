/*
 * Keeps one task state per device in a Redis hash per device type, with the device name as the
 * field. getOne returns the stored state only if it belongs to the requested task detail id, and
 * otherwise builds a fresh state. update overwrites the field, and delete removes it.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

public class RattletrapLotharTaskStateHelper {
    public static final String KEY = "rattletrap:lothar:task:state:" ;

    public static RattletrapLotharTaskState getOne(String deviceType,String deviceName,String taskDetailId) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType , deviceName);
        if (null == obj) {
            return new RattletrapLotharTaskState(deviceName,deviceType,taskDetailId);
        }
        RattletrapLotharTaskState taskState = JSON.parseObject(JSON.toJSONString(obj), RattletrapLotharTaskState.class);
        // Example: if the stored id is t1 and t2 is requested, a new unsaved state for t2 is
        // returned; it is stored only after update is called.
        if(!taskState.getTaskDetailId().equals(taskDetailId)){
            return new RattletrapLotharTaskState(deviceName,deviceType,taskDetailId);
        }
        return taskState;
    }

    public static void update(RattletrapLotharTaskState taskState) {
        RattletrapLettuceClient.getInstance().hset(KEY + taskState.getDeviceType(), taskState.getDeviceName(), taskState);
    }
    public static void delete(String deviceType,String deviceName) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType, deviceName);
    }

}
