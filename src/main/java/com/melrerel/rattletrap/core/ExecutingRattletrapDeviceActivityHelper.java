/*
 * Stores device activities in Redis hashes, one hash per device at KEY + deviceType + ":" +
 * deviceName, with one field per activity uid. Readers scan keys, turn each hash value into a
 * RattletrapDeviceActivity by a JSON round trip, and pick an "executing" activity by comparing it
 * with its record from RattletrapDeviceActivityStateHelper. An activity counts as executing when
 * it has no state, its cmd seq differs from the state's, or the state's status is outside a
 * callback set. The other methods read single fields, overwrite one field, or delete one field,
 * one hash or every key under the prefix. convertCoreVariable separately resolves "@"-prefixed
 * request values against an activity's fields.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExecutingRattletrapDeviceActivityHelper {

    private static final Logger log = LoggerFactory.getLogger(ExecutingRattletrapDeviceActivityHelper.class);

    /**
     * Shared key prefix: device "a01" of type "AGV" is stored at
     * "rattletrap:device:activity:AGV:a01", and the scanning methods recover type and name by
     * splitting keys on ":", so names or types containing ":" shift those positions.
     */
    public static final String KEY = "rattletrap:device:activity:";

    public static JSONObject convertCoreVariable(JSONObject reqJson, DeviceActivity deviceActivity) {
        Map<String, Object> map = reqJson.getInnerMap();
        JSONObject parseObj = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                parseObj = getParseObj(parseObj, entry);
            }
        }
        // With no "@" value, the request is returned as is and the activity is never serialized.
        if (null==parseObj) {return reqJson;}
        // Serializing and reparsing turns the activity into a plain field map that the parser can
        // look values up in.
        JSONObject activityJson = JSONObject.parseObject(JSONObject.toJSONString(deviceActivity));
        parseObj = JsonParseUtil.parse(parseObj, activityJson);
        Map<String, Object> parseMap = parseObj.getInnerMap();
        // putAll overwrites the "@" entries with their resolved values, and it also adds any other
        // keys the parser returned.
        reqJson.putAll(parseMap);
        return reqJson;
    }

    /**
     * parseObj stays null until the first "@" value, which tells the caller whether any resolution
     * is needed.
     */
    private static JSONObject getParseObj(JSONObject parseObj, Map.Entry<String, Object> entry) {
        if (!entry.getValue().toString().startsWith("@")) {return parseObj;}
        if (null == parseObj) {parseObj = new JSONObject();}
        parseObj.put(entry.getKey(), entry.getValue());
        return parseObj;
    }

    /**
     * Reads every activity in the device's hash and returns the first one that
     * getActivityExecuting accepts, or null when the hash is empty or none qualifies.
     */
    public static RattletrapDeviceActivity getOneExecutingTriggeredByTusk(String deviceName, String deviceType) {
        List list = RattletrapLettuceClient.getInstance().hGetList(KEY + deviceType + ":" + deviceName);
        if (CollectionUtil.isEmpty(list)) {
            return null;
        }
        return getActivityExecuting(list);
    }


    public static RattletrapDeviceActivity getOne(String deviceName, String deviceType, String deviceActivityUid) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType + ":" + deviceName, deviceActivityUid);
        if (null == obj) {
            return null;
        }
        // The JSON round trip converts whatever the client returns for the field into the typed
        // class.
        return JSONObject.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);

    }


    /**
     * Returns true only when a state exists, its cmd seq equals the activity's cmd_seq, and its
     * status is in ExecutingPaladinDeviceActivityHelper.FINISHED_STATUS_LIST. A state left over
     * from an earlier command therefore never marks a newer one complete.
     */
    public static boolean complete(RattletrapDeviceActivity deviceActivity) {
        RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType(), deviceActivity.getUid());
        if (null == state) {return false;}
        if (!state.getCmdSeq().equals(deviceActivity.getCmd_seq())) {return false;}
        return ExecutingPaladinDeviceActivityHelper.FINISHED_STATUS_LIST.contains(state.getStatus());
    }

    public static void update(DeviceActivity deviceActivity) {
        // hset replaces any stored activity with the same uid in this device's hash.
        RattletrapLettuceClient.getInstance().hset(KEY + deviceActivity.getDeviceType() + ":" + deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity);
    }


    /**
     * Deletes the whole device hash, including every uid in it. The uid is used only to build the
     * lock key.
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#deviceName", key2 = "#uid")
    public void deleteByDeviceNameAndDeviceType(String deviceName, String uid, String deviceType) {
        RattletrapLettuceClient.getInstance().del(KEY + deviceType + ":" + deviceName);
    }


    /**
     * Returns at most one executing activity per device, across all device types found under the
     * prefix.
     */
    public static List<RattletrapDeviceActivity> getList() {
        List<RattletrapDeviceActivity> res = new ArrayList<>();
        Set set = keys();
        for (Object str : set) {

            String[] strArray = str.toString().split(":");
            // Third-from-last segment: for "rattletrap:device:activity:AGV:a01" it is "activity".
            // A key that has a "state" segment in that position belongs to state records and is
            // skipped.
            String tag = strArray[strArray.length - 3];
            if (StringUtil.isEquals("state", tag)) {
                continue;
            }

            String deviceType = strArray[strArray.length - 2];
            String deviceName = strArray[strArray.length - 1];
            List list = getList(deviceName, deviceType);
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            RattletrapDeviceActivity rattletrapDeviceActivity = getActivityExecuting(list);
            if (null == rattletrapDeviceActivity) {
                continue;
            }
            res.add(rattletrapDeviceActivity);

        }
        return res;
    }

    /**
     * For each device, adds at most one activity: the first in hash order whose status is one of
     * the given values. Device state records are not consulted here.
     */
    public static List<RattletrapDeviceActivity> getListByStatus(String... status) {
        List<RattletrapDeviceActivity> res = new ArrayList<>();
        Set set = keys();
        for (Object str : set) {
            String[] strArray = str.toString().split(":");
            String tag = strArray[strArray.length - 3];
            if (StringUtil.isEquals("state", tag)) {
                continue;
            }
            String deviceType = strArray[strArray.length - 2];
            String deviceName = strArray[strArray.length - 1];
            List list = getList(deviceName, deviceType);
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            List<RattletrapDeviceActivity> rattletrapDeviceActivityList = getActivityByStatus(list, status);
            if (CollectionUtil.isNotEmpty(rattletrapDeviceActivityList)) {
                res.addAll(rattletrapDeviceActivityList);
            }
        }
        return res;
    }

    private static List<RattletrapDeviceActivity> getActivityByStatus(List list, String... status) {
        List<RattletrapDeviceActivity> res = new ArrayList<>();
        for (Object obj : list) {
            RattletrapDeviceActivity activity = JSONObject.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
            // An activity with a null status never matches, and calling with no statuses matches
            // nothing.
            if (null != activity.getStatus() && Arrays.asList(status).contains(activity.getStatus())) {
                res.add(activity);
                // The break is what limits the result to one activity per device.
                break;
            }
        }
        return res;
    }

    public static List getList(String deviceName, String deviceType) {
        return RattletrapLettuceClient.getInstance().hGetList(KEY + deviceType + ":" + deviceName);
    }

    /**
     * Keyed by device name alone, so if the same name exists under two requested types, the later
     * type's activity replaces the earlier one.
     */
    public static Map<String, RattletrapDeviceActivity> getMapExecuting(String... deviceTypes) {
        Map<String, RattletrapDeviceActivity> map = new HashMap<>();
        for (String deviceType : deviceTypes) {
            Set set = keys(deviceType);
            for (Object str : set) {
                String[] strArray = str.toString().split(":");
                String deviceName = strArray[strArray.length - 1];

                List list = getList(deviceName, deviceType);
                if (CollectionUtil.isEmpty(list)) {
                    continue;
                }
                RattletrapDeviceActivity rattletrapDeviceActivity = getActivityExecuting(list);
                if (null == rattletrapDeviceActivity) {
                    continue;
                }
                map.put(deviceName, rattletrapDeviceActivity);
            }
        }
        return map;
    }

    /**
     * Same as getMapExecuting, but an activity whose state is COMPLETED is also treated as
     * finished and skipped.
     */
    public static Map<String, RattletrapDeviceActivity> getMapExecuting4Hyjal(String... deviceTypes) {
        Map<String, RattletrapDeviceActivity> map = new HashMap<>();
        for (String deviceType : deviceTypes) {
            Set set = keys(deviceType);
            for (Object str : set) {
                String[] strArray = str.toString().split(":");
                String deviceName = strArray[strArray.length - 1];
                List list = getList(deviceName, deviceType);
                if (CollectionUtil.isEmpty(list)) {
                    continue;
                }
                RattletrapDeviceActivity rattletrapDeviceActivity = getActivityExecuting4Hyjal(list);
                if (null == rattletrapDeviceActivity) {
                    continue;
                }
                map.put(deviceName, rattletrapDeviceActivity);
            }
        }
        return map;
    }

    /**
     * Takes the first value of each device hash without checking its state, so finished activities
     * can be returned too.
     */
    public static Map<String, RattletrapDeviceActivity> getMap(String... deviceTypes) {
        Map<String, RattletrapDeviceActivity> map = new HashMap<>();
        for (String deviceType : deviceTypes) {
            Set set = keys(deviceType);
            for (Object str : set) {
                String[] strArray = str.toString().split(":");
                String deviceName = strArray[strArray.length - 1];
                List list = getList(deviceName, deviceType);
                if (CollectionUtil.isEmpty(list)) {
                    continue;
                }
                RattletrapDeviceActivity rattletrapDeviceActivity = getOne(list);
                if (null == rattletrapDeviceActivity) {
                    continue;
                }
                map.put(deviceName, rattletrapDeviceActivity);
            }
        }

        return map;
    }

    /**
     * Which activity is "first" depends on the order in which hGetList returns the hash values.
     */
    private static RattletrapDeviceActivity getOne(List list) {
        if (CollectionUtil.isNotEmpty(list)) {
            return JSONObject.parseObject(JSON.toJSONString(list.get(0)), RattletrapDeviceActivity.class);
        }
        return null;
    }

    /**
     * Walks the device's activities and returns the first one whose state is missing, belongs to
     * another cmd seq, or has a status other than CALLBACK, COMPLETED or CALLBACKING. It returns
     * null when every activity is in one of those three states.
     */
    private static RattletrapDeviceActivity getActivityExecuting4Hyjal(List list) {
        RattletrapDeviceActivity rattletrapDeviceActivity = null;
        for (Object obj : list) {
            RattletrapDeviceActivity activity = JSONObject.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
            // One state lookup per activity until a match is found, so larger hashes cost more
            // lookups.
            RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(activity.getDeviceName(), activity.getDeviceType(), activity.getUid());
            if (null == state) {
                rattletrapDeviceActivity = activity;
                break;
            }
            // A differing cmd seq means the stored state describes another command, so this
            // activity is still treated as running.
            if (!state.getCmdSeq().equals(activity.getCmd_seq())) {
                rattletrapDeviceActivity = activity;
                break;
            }
            if (!List.of(TaskStatusLegoEnum.CALLBACK.getStatus(), TaskStatusLegoEnum.COMPLETED.getStatus(), TaskStatusLegoEnum.CALLBACKING.getStatus()).contains(state.getStatus())) {
                rattletrapDeviceActivity = activity;
                break;
            }

        }
        return rattletrapDeviceActivity;
    }

    /**
     * Same walk as the Hyjal variant, but only CALLBACK and CALLBACKING count as done. With
     * matching cmd seq and a COMPLETED state, this returns the activity while the Hyjal variant
     * skips it.
     */
    private static RattletrapDeviceActivity getActivityExecuting(List list) {
        RattletrapDeviceActivity rattletrapDeviceActivity = null;
        for (Object obj : list) {
            RattletrapDeviceActivity activity = JSONObject.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
            RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(activity.getDeviceName(), activity.getDeviceType(), activity.getUid());
            if (null == state) {
                rattletrapDeviceActivity = activity;
                break;
            }
            if (!state.getCmdSeq().equals(activity.getCmd_seq())) {
                rattletrapDeviceActivity = activity;
                break;
            }
            if (!List.of(TaskStatusLegoEnum.CALLBACK.getStatus(), TaskStatusLegoEnum.CALLBACKING.getStatus()).contains(state.getStatus())) {
                rattletrapDeviceActivity = activity;
                break;
            }

        }
        return rattletrapDeviceActivity;
    }

    /**
     * Matches every key under the prefix, so the callers must filter out the state keys
     * themselves.
     */
    public static Set keys() {
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    /**
     * Pattern limited to one type, so the device name is the last key segment.
     */
    public static Set keys(String deviceType) {
        return RattletrapLettuceClient.getInstance().keys(KEY + deviceType + ":*");
    }

    /**
     * Filters only the executing activities from getList. areaCode must be non-null because equals
     * is called on it.
     */
    public static List<RattletrapDeviceActivity> getListByAreaCode(String areaCode) {
        List<RattletrapDeviceActivity> res = new ArrayList<>();
        List<RattletrapDeviceActivity> list = getList();
        for (RattletrapDeviceActivity rattletrapDeviceActivity : list) {
            if (areaCode.equals(rattletrapDeviceActivity.getAreaCode())) {
                res.add(rattletrapDeviceActivity);
            }
        }
        return res;
    }

    /**
     * Removes only this uid's field and leaves the device's other activities in the hash.
     */
    public static void deleteByDeviceNameAndDeviceTypeAndActivityId(String deviceName, String deviceType, String deviceActivityUid) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType + ":" + deviceName, deviceActivityUid);
    }

    /**
     * Built on getList, so it returns executing activities only. triggeredType must be non-null.
     */
    public static List<RattletrapDeviceActivity> getListByTriggerType(String triggeredType) {
        List<RattletrapDeviceActivity> res = new ArrayList<>();
        List<RattletrapDeviceActivity> list = getList();
        list.stream().filter(rattletrapDeviceActivity -> triggeredType.equals(rattletrapDeviceActivity.getTriggeredType())).forEach(res::add);
        return res;
    }

    /**
     * Deletes the field only when the caller's cmdSeq equals the stored one and the activity was
     * triggered by LiteFlow. A call carrying an older cmdSeq leaves a newer activity for the same
     * uid in place. cmdSeq must be non-null.
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#deviceName", key2 = "#deviceActivityUid")
    public void deleteDeviceActivity(String deviceName, String deviceType, String deviceActivityUid, String cmdSeq) {

        DeviceActivity oldDeviceActivity = getOne(deviceName, deviceType, deviceActivityUid);
        if (null == oldDeviceActivity) {
            return;
        }
        if (cmdSeq.equals(oldDeviceActivity.cmd_seq) && oldDeviceActivity.liteFlowTrigger) {
            ExecutingRattletrapDeviceActivityHelper.deleteByDeviceNameAndDeviceTypeAndActivityId(deviceName, deviceType, deviceActivityUid);
            LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][COMPLETE]: deviceName={} uid={}", deviceName, deviceActivityUid);
        }
    }

    public static void deleteByDeviceNameAndDeviceTypeAndUid(String deviceName, String deviceType, String uid) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType + ":" + deviceName, uid);
    }

    /**
     * @name: getAreaActivityListByAgvNo
     * @title1: 根据AGV编号获取 construction-merlin分配的 活动信息 或 construction-lothar 分配的活动信息
     * @param: deviceName AGV编号UID/name
     * @return: RattletrapDeviceActivity
     */
    public static RattletrapDeviceActivity getAreaActivityListByAgvNo(String deviceName) {
        // Scans executing activities only and returns the first match, so if several activities
        // list the same AGV, hash and key order decides which one is returned.
        List<RattletrapDeviceActivity> deviceActivityList = getList();
        for (RattletrapDeviceActivity deviceActivity : deviceActivityList) {
            String activityName = deviceActivity.getName();
            if (StringUtil.isEmpty(activityName)) {
                continue;
            }
            // The activity name is expected to start with a JSON array of AGV numbers. The text up
            // to and including the first "]" is parsed, so the name "[\"A1\",\"A2\"]zone" gives
            // ["A1","A2"].
            JSONArray agvNos4MerlinArea = JSONArray.parseArray(activityName.substring(0, activityName.indexOf("]") + 1));
            String agvNo4Lothar = deviceActivity.getAgvNo();
            // Matches either through the Merlin array in the name or through the activity's own
            // agvNo field.
            if ((!ObjectUtil.isEmpty(agvNos4MerlinArea) && agvNos4MerlinArea.contains(deviceName)) || StringUtil.equals(agvNo4Lothar, deviceName)) {
                return deviceActivity;
            }
        }
        return null;
    }

    /**
     * Unlike the other locked methods, this annotation sets no prefixKey. The deletion rule is the
     * same as in deleteDeviceActivity.
     */
    @TuskRedissonLock(key1 = "#deviceName", key2 = "#uid")
    public void deleteDeviceActivityFromLiteFlow(String deviceName, String deviceType, String uid, String cmdSeq) {
        RattletrapDeviceActivity oldDeviceActivity = getOne(deviceName, deviceType, uid);
        if (null == oldDeviceActivity) {
            return;
        }
        if (cmdSeq.equals(oldDeviceActivity.cmd_seq) && oldDeviceActivity.liteFlowTrigger) {
            ExecutingRattletrapDeviceActivityHelper.deleteByDeviceNameAndDeviceTypeAndUid(deviceName, deviceType, uid);
            LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][COMPLETE]: deviceName={} uid={}", deviceName, uid);
        }
    }

    /**
     * Removes every key under the prefix in one batch call, including any state keys stored there.
     */
    public static void deleteAll() {
        // 拼接Key前缀
        String keyPrefix = KEY + "**";
        // 获取所有要删除的Keys
        Set<String> keys = RattletrapLettuceClient.getInstance().keys(keyPrefix);
        // 批量删除
        RattletrapLettuceClient.getInstance().batchDelete(keys);
    }

    /**
     * Same single-field deletion as deleteByDeviceNameAndDeviceTypeAndUid.
     */
    public static void deleteOne(String deviceName, String deviceType,String uid) {
        // 拼接Key前缀
        String keyPrefix = KEY + deviceType + ":" + deviceName;
        // 删除指定uid
        RattletrapLettuceClient.getInstance().hdel(keyPrefix, uid);
    }
}
