/*
 * Tracks the activity of devices running Paladin tasks in two Redis stores: a local hash per
 * device type and name whose fields are uids, and a "paladin:device:activity" hash in each Paladin
 * Redis whose fields are device names. The Paladin client is chosen by Tusk service id, taken from
 * the activity itself or from the device's status record. The list and map queries all build on
 * getMap, which merges every Paladin store. The "executing" filters test each entry against the
 * device's activity state through complete(). doDeviceActivity4Agv builds an activity's request
 * from a source command before it is stored.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.DefaultDeviceCmdConfig;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 正在执行Paladin任务的设备的属性控制类
 */
@Component
public class ExecutingPaladinDeviceActivityHelper {

    private static final Logger log = LoggerFactory.getLogger(ExecutingPaladinDeviceActivityHelper.class);


    public static final String KEY = "rattletrap:device:activity:";

    public static final String INVALID_CMD_SEQ = "INVALID_CMD_SEQ";

    /**
     * Statuses that count as finished; complete() tests a state's status against this list, and
     * getActivityExecuting checks the same three statuses.
     */
    public static final List<String> FINISHED_STATUS_LIST = List.of(TaskStatusLegoEnum.CALLBACK.getStatus(), TaskStatusLegoEnum.CALLBACKING.getStatus(), TaskStatusLegoEnum.COMPLETED.getStatus());




    /**
     * Reads every Paladin store, keeps the entries whose name and type both match, and returns the
     * first one not yet finished, or null when none match.
     */
    public static RattletrapDeviceActivity getOneExecutingTriggeredByTusk(String deviceName, String deviceType) {
        List<RattletrapDeviceActivity> list = getList(deviceName, deviceType);
        if (CollectionUtil.isEmpty(list)) {
            return null;
        }

        return getActivityExecuting(list);
    }

    /**
     * The Paladin client comes from the tuskServiceId in the device's status record, and the
     * lookup is keyed only by device name, so one activity per device is read.
     */
    public static RattletrapDeviceActivity getOne4Paladin(String deviceName, String deviceType, String uid) {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        Integer serviceId = deviceStatus.getInteger("tuskServiceId");
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(serviceId);
        if (null == paladinLettuceClient) {
            log.warn("[PALADIN_LETTUCE_CLIENT]: tuskServiceId={} is nonexistent", serviceId);
            return null;
        }

        Object obj = paladinLettuceClient.hget("paladin:device:activity", deviceName);
        return JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
    }

    /**
     * True only when a state exists, its command sequence equals the activity's cmd_seq, and its
     * status is in FINISHED_STATUS_LIST. An activity with no state, or one whose state belongs to
     * another command sequence, counts as still executing.
     */
    public static boolean complete(RattletrapDeviceActivity deviceActivity) {
        RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType(), deviceActivity.getUid());
        return null != state
                && state.getCmdSeq().equals(deviceActivity.getCmd_seq())
                && ExecutingPaladinDeviceActivityHelper.FINISHED_STATUS_LIST.contains(state.getStatus());
    }

    /**
     * The client is chosen by the activity's own serviceId, and the device name is the hash field,
     * so the write replaces any activity already stored for that device.
     */
    public static void update2Paladin(RattletrapDeviceActivity deviceActivity) {
        Integer serviceId = deviceActivity.getServiceId();
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(serviceId);
        if (null == paladinLettuceClient) {
            log.warn("[PALADIN_LETTUCE_CLIENT]: tuskServiceId={} is nonexistent", serviceId);
            return;
        }
        paladinLettuceClient.hset("paladin:device:activity", deviceActivity.deviceName, deviceActivity);
        LogUtil.debug(deviceActivity.getDeviceName(),"[PALADIN_DEVICE_ACTIVITY][COMPLETED]: deviceName={} {}", deviceActivity.deviceName, deviceActivity);
    }

    public static void update(RattletrapDeviceActivity deviceActivity) {
        // Key example: type "AGV" and name "agv01" give hash
        // "rattletrap:device:activity:AGV:agv01", with the uid as field; getOne and delete build
        // the same key.
        RattletrapLettuceClient.getInstance().hset(KEY + deviceActivity.getDeviceType() + ":" + deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity);
    }

    public static RattletrapDeviceActivity getOne(String deviceName, String deviceType, String uid) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType + ":" + deviceName, uid);
        if (null == obj) {
            return null;
        }

        return JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
    }

    public static void delete(String deviceName, String deviceType, String uid) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType + ":" + deviceName, uid);
    }

    /**
     * Mutates and returns the passed activity, setting path, serialized request and current time.
     * Template values from DefaultDeviceCmdConfig are merged with srcJson, and the registered
     * dev_type, when a registration exists, replaces the merged one.
     */
    public RattletrapDeviceActivity doDeviceActivity4Agv(String deviceName, String uid, JSONObject srcJson, RattletrapDeviceActivity deviceActivity) {
        JSONObject reg = Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class)).getOne(deviceName, deviceActivity.getDeviceType());

        JSONObject targetJson = DefaultDeviceCmdConfig.tuskCmd();
        targetJson = JsonParseUtil.parse(targetJson, srcJson);
        if (null != reg) {
            targetJson.put("dev_type", reg.getString("dev_type"));
        }
        JSONArray targetArray = (JSONArray) targetJson.get("task_list");
        JSONArray srcArray = (JSONArray) srcJson.get("merlinDeviceCmdInfoList");

        if (null != srcArray) {
            // Entry i of merlinDeviceCmdInfoList is paired with entry i of task_list, so task_list
            // must have an entry at every index whose source entry has a dataCode.
            for (int i = 0; i < srcArray.size(); ++i) {
                JSONObject src = (JSONObject) srcArray.get(i);
                String dataCode = src.getString("dataCode");
                if (!StringUtil.isEmpty(dataCode)) {
                    JSONObject target = (JSONObject) targetArray.get(i);
                    // Charger info is added only for AGV device types, looked up through the map
                    // config bound to the data code.
                    if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(targetJson.getString("dev_type"))) {
                        MapDeviceConfig mapDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
                        if (null == mapDeviceConfig) {
                            // A data code with no map config stops the whole loop, so later tasks
                            // get no chg_info even when their own config exists.
                            break;
                        }

                        JSONObject deviceReg = Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class)).getChgRegByName(mapDeviceConfig.getDeviceName());
                        if (null != deviceReg) {
                            JSONObject chgInfo = new JSONObject();

                            // 5g模式下充电桩IP设置为0.0.0.0，否则使用注册的host
                            Object mode5g = RattletrapInitHelper.getParam("mode5g");

                            if(null != mode5g && 1 == Integer.parseInt(mode5g.toString())){
                                chgInfo.put("chg_ip", "0.0.0.0");
                            }else{
                                chgInfo.put("chg_ip", deviceReg.getString("host"));
                            }
                            // The registered id is stored as a string and must be numeric; the
                            // charger port is fixed at 9000.
                            chgInfo.put("chg_id", Integer.parseInt(deviceReg.getString("id")));
                            chgInfo.put("chg_port", 9000);
                            target.put("chg_info", chgInfo);
                        }
                    }
                }
            }
        }
        targetJson.put("msg_type", srcJson.getString("msg_type"));
        // The merged id arrives as a string and is sent as an integer, so a non-numeric id throws
        // here.
        targetJson.put("id", Integer.parseInt(targetJson.getString("id")));

        deviceActivity.setPath(srcJson.getString("path"));
        deviceActivity.setRequest(JSON.toJSONString(targetJson));
        deviceActivity.setTime(DateUtil.currentMilli());
        return deviceActivity;
    }


    @TuskRedissonLock(key1 = "#deviceName", key2 = "#uid")
    public void deleteByDeviceNameAndDeviceType(String deviceName, String uid, String deviceType) {
    }

    public static Map<String, RattletrapDeviceActivity> getMap() {
        // Device name is the result key, so when two Paladin stores hold the same device name, the
        // one read later overwrites the earlier one.
        Map<String, RattletrapDeviceActivity> res = new HashMap<>();
        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        if (CollectionUtil.isEmpty(paladinLettuceClientList)) {
            return res;
        }

        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {

            // Each client's whole activity hash is read, and every value goes through a JSON round
            // trip to become a RattletrapDeviceActivity.
            Map<Object, Object> map = paladinLettuceClient.hmget("paladin:device:activity");

            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                String jsonString = JSON.toJSONString(entry.getValue());
                RattletrapDeviceActivity deviceActivity = JSON.parseObject(jsonString, RattletrapDeviceActivity.class);
                res.put(deviceActivity.getDeviceName(), deviceActivity);
            }
        }
        return res;

    }

    /**
     * Keeps activities whose status equals any of the given values; with no values the result is
     * empty.
     */
    public static List<RattletrapDeviceActivity> getListByStatus(String... activityStatus) {
        return getMap().values()
                .stream()
                .filter(deviceActivity -> Arrays.asList(activityStatus).contains(deviceActivity.getStatus()))
                .collect(Collectors.toList());
    }

    public static List<RattletrapDeviceActivity> getList(String deviceName, String deviceType) {
        return getMap().values()
                .stream()
                .filter(rattletrapDeviceActivity -> rattletrapDeviceActivity.getDeviceName().equals(deviceName) && rattletrapDeviceActivity.getDeviceType().equals(deviceType))
                .collect(Collectors.toList());
    }

    /**
     * Keeps entries of the given types that are not finished, where finished means complete()
     * returns true; complete() reads the state once per matching entry.
     */
    public static Map<String, RattletrapDeviceActivity> getMapExecutingByDeviceType(String... deviceTypes) {
        return getMap()
                .entrySet()
                .stream()
                .filter(entry -> Arrays.asList(deviceTypes).contains(entry.getValue().getDeviceType()))
                .filter(entry -> !complete(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public static Map<String, RattletrapDeviceActivity> getMapExecuting() {
        return getMap()
                .entrySet()
                .stream()
                .filter(entry -> !complete(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    public static Map<String, RattletrapDeviceActivity> getMap(String... deviceTypes) {
        return getMap()
                .entrySet()
                .stream()
                .filter(entry -> Arrays.asList(deviceTypes).contains(entry.getValue().getDeviceType()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Takes the first entry with a non-null status outside the finished statuses. Entries with a
     * null status are skipped, and because the list comes from a HashMap's values, which entry
     * counts as first follows that map's order.
     */
    private static RattletrapDeviceActivity getActivityExecuting(List list) {
        RattletrapDeviceActivity rattletrapDeviceActivity = null;

        for (Object obj : list) {
            RattletrapDeviceActivity activity = JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);

            if (null != activity.getStatus() &&
                    !List.of(
                            TaskStatusLegoEnum.CALLBACK.getStatus(),
                            TaskStatusLegoEnum.CALLBACKING.getStatus(),
                            TaskStatusLegoEnum.COMPLETED.getStatus()
                    ).contains(activity.getStatus())) {
                rattletrapDeviceActivity = activity;
                break;
            }
        }
        return rattletrapDeviceActivity;
    }

    /**
     * Scans every Paladin activity and returns the first whose request JSON has a cmd.robots array
     * containing the device name. Activities with no request, no cmd or an empty robots array are
     * passed over, and null is returned when nothing matches.
     */
    public static RattletrapDeviceActivity getAreaActivityListByAgvNo(String deviceName) {
        for (Map.Entry<String, RattletrapDeviceActivity> entry : getMap().entrySet()) {
            RattletrapDeviceActivity deviceActivity = entry.getValue();
            JSONObject request = JSON.parseObject(deviceActivity.getRequest());

            if (ObjectUtil.isNotNull(request)) {
                JSONObject cmd = request.getJSONObject("cmd");
                if (ObjectUtil.isNotNull(cmd)) {
                    JSONArray robots = cmd.getJSONArray("robots");
                    if (CollectionUtil.isNotEmpty(robots) && robots.contains(deviceName)) {
                        return deviceActivity;
                    }
                }
            }

        }
        return null;
    }

    public static void deleteAll() {
    }

    /**
     * The Paladin store is found through the tuskServiceId in the device's status record. The
     * field is removed only when a value is present, and the removed value is logged.
     */
    public static void deleteFromPaladin(String deviceName, String deviceType) {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        Integer serviceId = deviceStatus.getInteger("tuskServiceId");
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(serviceId);
        if (null == paladinLettuceClient) {
            log.warn("[PALADIN_LETTUCE_CLIENT]: tuskServiceId={} is nonexistent", serviceId);
            return;
        }

        Object obj = paladinLettuceClient.hget("paladin:device:activity", deviceName);

        if (null != obj) {
            paladinLettuceClient.hdel("paladin:device:activity", deviceName);
            LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][RESET]: deviceName={} {}", deviceName, obj);
        }
    }

}
