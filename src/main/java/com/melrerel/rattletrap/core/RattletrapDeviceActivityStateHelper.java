/*
 * Keeps per-device activity states in Redis through RattletrapLettuceClient, one hash per device
 * type and name, with the uid as the hash field. update writes a state, and getOne reads one back.
 * getList gathers the states of every device, while delete and deleteAll remove whole hashes.
 * Stored values are turned into JSON text and parsed again by fastjson to get typed
 * RattletrapDeviceActivityState objects. checkCompletion judges a state against a command sequence
 * and the finished statuses.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RattletrapDeviceActivityStateHelper {
    private static final Logger               log                 = LoggerFactory.getLogger(RattletrapDeviceActivityStateHelper.class);
    public static final  String               KEY                 = "rattletrap:device:activity:state:";
    /**
     * Statuses counted as finished: callback, callbacking and completed.
     */
    public static final  List<String>         FINISHED_STATUS_LIST = List.of(TaskStatusLegoEnum.CALLBACK.getStatus(),
                                                                             TaskStatusLegoEnum.CALLBACKING.getStatus(),
                                                                             TaskStatusLegoEnum.COMPLETED.getStatus());
    public static void update(RattletrapDeviceActivityState activityState) {
        // Key layout example: type "agv" and name "a1" give hash
        // "rattletrap:device:activity:state:agv:a1", and the state is stored under field uid.
        RattletrapLettuceClient.getInstance().hset(KEY + activityState.getDeviceType() + ":" + activityState.getDeviceName(),
                activityState.getUid(), activityState);
    }

    public static RattletrapDeviceActivityState getOne(String deviceName,String deviceType, String uid) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType + ":" +deviceName, uid);
        if (null == obj) {
            return null;
        }
        // The value is written to a JSON string and parsed again so fastjson can bind it to the
        // typed class, whatever object type the client returned.
        return JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivityState.class);
    }
    
    public static List<RattletrapDeviceActivityState> getList() {
        List<RattletrapDeviceActivityState> activityStateList = new ArrayList<>();

        // A Redis KEYS scan over the whole prefix, so its cost grows with the number of devices;
        // each matching hash adds all of its fields to the result.
        Set<String> keys = RattletrapLettuceClient.getInstance().keys(KEY + "*");
        for (String key : keys) {
            List<Object> list = RattletrapLettuceClient.getInstance().hGetList(key);
            for (Object obj : list) {
                RattletrapDeviceActivityState activityState = JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivityState.class);
                activityStateList.add(activityState);
            }
        }

        return activityStateList;
    }
    public void deleteAll() {
        // In a Redis glob a double star matches the same keys as a single one, so every activity
        // hash under the prefix is removed.
        String keyPrefix = KEY + "**";
        Set<String> keys = RattletrapLettuceClient.getInstance().keys(keyPrefix);
        RattletrapLettuceClient.getInstance().batchDelete(keys);
    }

    public void delete(String deviceName) {
        // The type part is a wildcard, so hashes for this device name under any device type are
        // all deleted.
        Set<String> keys = RattletrapLettuceClient.getInstance().keys(KEY + "*:" + deviceName);
        RattletrapLettuceClient.getInstance().batchDelete(keys);
    }
    public static boolean checkCompletion(RattletrapDeviceActivityState activityState, String cmdSeq) {
        // A state for another command sequence never counts as finished, whatever its status.
        if(!ObjectUtil.equals(activityState.getCmdSeq(),cmdSeq)){
            return false;
        }

        return FINISHED_STATUS_LIST.contains(activityState.getStatus());
    }

}
