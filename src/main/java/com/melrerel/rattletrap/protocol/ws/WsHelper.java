/*
 * Collects device status JSON objects and groups them for callers, in two ways. AGV and charger
 * statuses are read from DeviceStatusReqListener, grouped by their tuskServiceId and device name,
 * and tagged with a dev_type key. AGV statuses also get the task they are running. The other
 * methods fill a RattletrapDeviceChain, run it with RattletrapLiteFlowHelper.doChain, and read one
 * named component's output from the chain's step map. Those chain methods catch and log every
 * exception, so on failure they return an empty or partly filled map rather than throwing.
 */
package com.melrerel.rattletrap.protocol.ws;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WsHelper {

    private static final Logger log = LoggerFactory.getLogger(WsHelper.class);

    /**
     * Result is tuskServiceId -> device name -> status. For example, AGVs A1 and A2 with
     * tuskServiceId 3 and A3 with none give {3: {A1, A2}}, and A3 is left out.
     */
    public static Map<Integer, Map<String, JSONObject>> getAllAgvStatus() {
        Map<Integer, Map<String, JSONObject>> res = new HashMap<>(10);
        Map<String, JSONObject> map = DeviceStatusReqListener.getMap(DeviceTypeEnum.AGV_DEVICE_LIST.toArray(new String[0]));

        // get agv executing task
        Map<String, RattletrapDeviceActivity> deviceNameAndActivityMap = ExecutingPaladinDeviceActivityHelper.getMapExecutingByDeviceType(DeviceTypeEnum.AGV_DEVICE_LIST.toArray(new String[0]));


        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            JSONObject status = entry.getValue();
            Integer tuskServiceId = status.getInteger("tuskServiceId");
            // A status without tuskServiceId has no outer key to go under, so it is skipped before
            // any key is added to it.
            if (null == tuskServiceId) {
                continue;
            }
            String deviceName = entry.getKey();

            // agv task info
            RattletrapDeviceActivity rattletrapDeviceActivity = deviceNameAndActivityMap.get(deviceName);
            // The task key is only added for AGVs that have an executing activity under the same
            // device name.
            if (null != rattletrapDeviceActivity) {
                status.put("task", getTaskInfo(status, rattletrapDeviceActivity));
            }
            // Copies deviceType into dev_type; if deviceType is absent, dev_type is put with a
            // null value.
            status.put("dev_type", status.getString("deviceType"));
            // The inner map is created when the first device of a service id is seen; device names
            // are unique because they come from the keys of one map.
            res.computeIfAbsent(tuskServiceId, k -> new HashMap<>(10)).put(deviceName, status);
        }

        return res;
    }

    /**
     * Mutates and returns the given map, adding each charger group to the AGV group with the same
     * tuskServiceId. A charger whose name equals an AGV name in that group replaces the AGV entry,
     * and service ids that only have AGVs are left as they are.
     */
    public static Map<Integer, Map<String, JSONObject>> getAllAgvAndChgStatus(Map<Integer, Map<String, JSONObject>> tuskServiceIdAndAllAgvStatus) {
        Map<Integer, Map<String, JSONObject>> tuskServiceIdAndAllChgStatus = getAllChgStatus();
        for (Map.Entry<Integer, Map<String, JSONObject>> entry : tuskServiceIdAndAllChgStatus.entrySet()) {
            Integer tuskServiceId4Chg = entry.getKey();
            Map<String, JSONObject> allAgvStatus = tuskServiceIdAndAllAgvStatus.get(tuskServiceId4Chg);
            // A new map is used when CollectionUtil.isEmpty reports the AGV group empty, so ids
            // that only have chargers still get a group.
            if (CollectionUtil.isEmpty(allAgvStatus)) {
                allAgvStatus = new HashMap<>();
            }
            allAgvStatus.putAll(entry.getValue());

            tuskServiceIdAndAllAgvStatus.put(tuskServiceId4Chg, allAgvStatus);
        }

        return tuskServiceIdAndAllAgvStatus;
    }

    /**
     * Same grouping as getAllAgvStatus, but for charging devices and without task info.
     */
    public static Map<Integer, Map<String, JSONObject>> getAllChgStatus() {
        Map<Integer, Map<String, JSONObject>> res = new HashMap<>(10);
        Map<String, JSONObject> map = DeviceStatusReqListener.getMap(DeviceTypeEnum.CHARGING_DEVICE_LIST.toArray(new String[0]));
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            JSONObject status = entry.getValue();
            Integer tuskServiceId = status.getInteger("tuskServiceId");
            if (null == tuskServiceId) {
                continue;
            }
            String deviceName = entry.getKey();

            status.put("dev_type", status.getString("deviceType"));

            res.computeIfAbsent(tuskServiceId, k -> new HashMap<>(10)).put(deviceName, status);
        }

        return res;
    }

    /**
     * Runs the map chain with map_id and groups the returned statuses into arrays keyed by the
     * second colon-separated part of each key. For example, key "p:AGV:7" goes into the "AGV"
     * array. A key without a colon throws inside the try, so the groups built so far are returned.
     */
    public static Map<String, JSONArray> getDeviceStatusMapByMapId(String mapId) throws Exception {
        Map<String, JSONArray> deviceStatusMap = new HashMap<>(10);

        Instant getStatusStart = Instant.now();
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(mapId);
        deviceChain.setChainId("pushHyjalDeviceStatusByMapIdChainLoader");
        deviceChain.getInputParamMap().put("map_id", mapId);
        try {
            RattletrapLiteFlowHelper.doChain(deviceChain);

            Instant getStatusEnd = Instant.now();
            // The logged time covers only the chain run, and it is logged only when the chain does
            // not throw.
            log.info("[TIME_COST][GET_DEVICE_STATUS]: {}ms", Duration.between(getStatusStart, getStatusEnd).toMillis());


            Map<String, Object> outputParamsMap = RattletrapLiteFlowHelper.getOutputParams(deviceChain.getChainId(), "getDeviceStatusMapByTuskServiceIdCmp", deviceChain.getTuskCmpStepMap());
            // If the component produced no device_status_map, the result stays empty.
            if (outputParamsMap.containsKey("device_status_map")) {
                Map<String, JSONObject> hyjalDeviceStatusMap = (Map<String, JSONObject>) outputParamsMap.get("device_status_map");
                for (Map.Entry<String, JSONObject> entry : hyjalDeviceStatusMap.entrySet()) {
                    // keys have the form "<prefix>:<deviceType>..."
                    String deviceType = entry.getKey().split(":")[1];
                    // Fetches or creates the array for this type; putting it back on each pass is
                    // harmless because it is the same object.
                    JSONArray array = deviceStatusMap.get(deviceType);
                    if (null == array) {
                        array = new JSONArray();
                    }
                    array.add(entry.getValue());
                    deviceStatusMap.put(deviceType, array);
                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so callers cannot tell a failure from a map with no
            // devices.
            LoggerUtil.logError("getDeviceStatusMapByMapId", e);
        }

        return deviceStatusMap;
    }

    /**
     * Builds the task JSON from the default task template from DefaultHyjalConfig.deviceTypeTask()
     * and the activity's fields, as combined by JsonParseUtil.parse. If taskId is empty, the
     * status's deviceName is used as the taskId.
     */
    private static JSONObject getTaskInfo(JSONObject status, RattletrapDeviceActivity rattletrapDeviceActivity) {
        // Serializing and reparsing the activity turns it into a JSONObject of its properties,
        // which parse can consume.
        JSONObject taskJson = JSON.parseObject(JSON.toJSONString(rattletrapDeviceActivity));
        JSONObject task = DefaultHyjalConfig.deviceTypeTask();

        task = JsonParseUtil.parse(task, taskJson);
        if (StringUtil.isEmpty(task.getString("taskId"))) {
            task.put("taskId", status.getString("deviceName"));
        }

        return task;
    }

    /**
     * Returns a single entry devType -> list of status objects taken from the values of the
     * component's status map. The entry is added only after the chain succeeds, so on any
     * exception the map is empty.
     */
    public static Map<String, Object> getDeviceStatusMapByDevType(String devType) throws Exception {
        Map<String, Object> map = new HashMap<>(10);
        List<JSONObject> res;
        try {
            res = new ArrayList<>();
            RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
            deviceChain.setDeviceName(devType);
            deviceChain.setChainId("pushHyjalDeviceStatusByDeviceTypeChainLoader");
            deviceChain.getInputParamMap().put("device_type", devType);
            RattletrapLiteFlowHelper.doChain(deviceChain);

            Map<String, JSONObject> deviceStatusMap = RattletrapLiteFlowHelper.getDeviceStatusMap(deviceChain.getChainId(), "addThirdDeviceStatus2HyjalDeviceStatusMapCmp", deviceChain.getTuskCmpStepMap());
            res.addAll(deviceStatusMap.values());
            map.put(devType, res);
        } catch (Exception e) {
            LoggerUtil.logError("getDeviceStatusMapByDevType", e);
        }

        return map;
    }

    /**
     * Runs the single-device chain with map id, name and type, and returns one entry keyed by
     * deviceType, not by device name. The map is empty if the chain throws.
     */
    public static Map<String, Object> getDeviceStatusMapByMapIdAndDevName(String mapId, String deviceName, String deviceType) throws Exception {
        Map<String, Object> map = new HashMap<>();
        try {
            RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
            deviceChain.setDeviceName(deviceName);
            deviceChain.setChainId("pushSingleHyjalDeviceStatusChainLoader");
            deviceChain.getInputParamMap().put("map_id", mapId);
            deviceChain.getInputParamMap().put("device_name", deviceName);
            deviceChain.getInputParamMap().put("device_type", deviceType);
            RattletrapLiteFlowHelper.doChain(deviceChain);

            JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getChainId(), "addDeviceAlarm2HyjalDeviceStatusCmp", deviceChain.getTuskCmpStepMap());

            map.put(deviceType, deviceStatus);
        } catch (Exception e) {
            LoggerUtil.logError("getDeviceStatusMapByMapIdAndDevName", e);
        }

        return map;
    }


    /**
     * The request string is parsed as JSON and passed whole to the chain as device_type_and_names.
     * The result maps each device type to its list of status objects. A parse error is caught like
     * a chain error and yields an empty map.
     */
    public static Map getDeviceStatusMapByDevTypesAndNames(String request) {
        Map<String, Object> map = new HashMap<>(10);
        try {
            JSONObject reqJson = JSON.parseObject(request);
            RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
            deviceChain.setChainId("pushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader");
            deviceChain.getInputParamMap().put("device_type_and_names", reqJson);
            RattletrapLiteFlowHelper.doChain(deviceChain);

            //deviceType:[{deviceName:xxx,xx:xxx}]
            Map<String, List<JSONObject>> deviceTypeAndStatusMap = RattletrapLiteFlowHelper.getDeviceTypeAndStatusMap(deviceChain.getChainId(), "addDeviceAlarm2HyjalDeviceTypeAndStatusMapCmp", deviceChain.getTuskCmpStepMap());
            // Copies the component's entries into the result, so the map returned does not share
            // entries with the component's map.
            map.putAll(deviceTypeAndStatusMap);
        } catch (Exception e) {
            LoggerUtil.logError("getDeviceStatusMapByDevTypesAndNames", e);
        }

        return map;
    }
}
