/*
 * Supports LiteFlow device chains by running a chain by its id and by reading the values that
 * chain components and callers leave behind. doChain loads a chain's registered class on demand
 * through reflection, then hands the RattletrapDeviceChain to the FlowExecutor bean as request
 * data. Most getters take a map from component name to that component's step map and pull one
 * typed entry out of its "output_params" map. They throw with the chain id and component name when
 * either level is absent. The rest read typed values from a chain's input parameter map, build
 * activities, chains and task callbacks from them, and keep FUTURE_PARAM_MAP, a process-wide
 * registry of chains keyed by device type and name.
 */
package com.melrerel.rattletrap.component.liteflow.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.config.LiteFlowActivityConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapTaskCallbackPaladin;
import com.melrerel.rattletrap.core.tsl.controller.TslParam;
import com.melrerel.rattletrap.core.tsl.controller.service.TslService;
import com.melrerel.rattletrap.core.tsl.enums.TslParamTypeEnum;
import com.melrerel.rattletrap.core.tsl.enums.TslTypeEnum;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.flow.LiteflowResponse;
import com.yomahub.liteflow.flow.entity.CmpStep;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;

public class RattletrapLiteFlowHelper {

    /**
     * The KEY_ constants are the string keys shared by chain components and this helper, used both
     * in a chain's input parameter map and in each component's "output_params" map; changing a
     * value breaks any writer or reader still using the old string.
     */
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_CHAIN_CMP_STEP_LIST = "chain_cmp_step_list";
    public static final String KEY_AREA_CHAIN_CMP_STEP_MAP = "area_chain_cmp_step_map";

    public static final String KEY_DEVICE_STATUS = "device_status";

    public static final String KEY_CONVEYOR_STATUS = "conveyor_status";
    public static final String KEY_DEVICE_IS_OFFLINE = "device_is_offline";
    public static final String KEY_OFFLINE_DEVICE_STATUS = "offline_device_status";

    public static final String KEY_DEVICE_TYPE = "device_type";

    public static final String KEY_INPUT_PARAMS = "input_params";

    public static final String KEY_OUTPUT_PARAMS = "output_params";

    /**
     * KEY_NODE_ID, KEY_NODE_NAME, KEY_NODE_IS_SUCCESS and KEY_NODE_EXCEPTION name fields of the
     * per-step JSON built by getResList, next to the literal "stepType", "tag" and "timeSpent"
     * fields.
     */
    public static final String KEY_NODE_ID = "nodeId";

    public static final String KEY_NODE_NAME = "nodeName";

    public static final String KEY_NODE_IS_SUCCESS = "isSuccess";

    public static final String KEY_NODE_EXCEPTION = "exception";

    public static final String KEY_TUSK_CMP_STEP = "tusk_cmp_step";

    public static final String KEY_CMP_GROUP_NAME = "cmp_group_name";

    public static final String KEY_DEVICE_ACTIVITY_STATE = "device_activity_state";

    public static final String KEY_ACTIVITY_REQUEST = "activity_request";
    public static final String KEY_ACTIVITY_RESPONSE = "activity_response";
    public static final String KEY_ACTIVITY_EXECUTION_TIMEOUT = "activity_execution_timeout";
    public static final String KEY_ACTIVITY_COMPLETED = "activity_completed";
    public static final String KEY_ACTIVITY_PROTOCOL = "activity_protocol";
    public static final String KEY_ACTIVITY_TYPE = "activity_type";
    public static final String KEY_PROTOCOL_TYPE = "protocol_type";
    public static final String KEY_ACTIVITY_UID = "activity_uid";
    public static final String KEY_TRIGGER = "trigger";
    public static final String KEY_TRIGGER_ID = "trigger_id";
    public static final String KEY_TRIGGER_COMPLETION = "trigger_completion";
    public static final String KEY_ACTIVITY_REQUEST_TASK = "activity_request_task";
    public static final String KEY_TASK_LOTHAR_DETAIL = "task_lothar_detail";
    public static final String KEY_TASK_LOTHAR_EXECUTING = "task_lothar_executing";
    public static final String KEY_ACTIVITY_FROM_TASK = "activity_from_task";
    public static final String KEY_DATA_CODE = "data_code";
    public static final String KEY_AREA_CODE = "area_code";
    public static final String KEY_DEVICE_CONFIG = "device_config";
    public static final String KEY_AREA_ACTIVITY_TYPE = "area_activity_type";

    public static final String KEY_AREA_DEVICE_CONFIG_LIST = "area_device_config_list";
    public static final String KEY_DATA_DEVICE_CONFIG_LIST = "data_device_config_list";
    public static final String KEY_AREA_CHAIN_ID = "area_chain_id";
    public static final String KEY_SCAN_TRAY_CODE_ACTIVITY_RSP = "scan_tray_code_activity_rsp";
    public static final String KEY_ALL_PALADIN_LETTUCE_CLIENT = "all_paladin_lettuce_client";

    public static final String KEY_ALL_TUSK_SERVICE_ID_AND_DEVICE_STATUS_MAP = "all_tusk_service_id_and_device_status_map";
    public static final String KEY_ALL_TUSK_SERVICE_ID_AND_OFFLINE_DEVICE_STATUS_MAP = "all_tusk_service_id_and_offline_device_status_map";
    public static final String KEY_DEVICE_STATUS_MAP = "device_status_map";
    public static final String KEY_DEVICE_HB = "device_hb";
    public static final String KEY_ALL_TUSK_SERVICE_ID_AND_DEVICE_HB_MAP = "all_tusk_service_id_and_device_hb_map";
    public static final String KEY_ALL_DEVICE_CONFIG_MAP = "all_device_config_map";
    public static final String KEY_MAP_ID = "map_id";
    public static final String KEY_TUSK_SERVICE_ID = "tusk_service_id";
    public static final String KEY_PALADIN_LETTUCE_CLIENT = "paladin_lettuce_client";
    public static final String KEY_PALADIN_DEVICE_ACTIVITY_MAP = "paladin_device_activity_map";
    public static final String KEY_PALADIN_DEVICE_ACTIVITY = "paladin_device_activity";
    public static final String KEY_PALADIN_AREA_ACTIVITY = "paladin_area_activity";
    public static final String KEY_AREA_CHAIN_PARAM = "area_chain_param";
    public static final String KEY_ALL_DEVICE_REG_INFO_MAP = "all_device_reg_info_map";
    public static final String KEY_ALL_DEVICE_ALARM_MAP = "all_device_alarm_map";
    public static final String KEY_DEVICE_ACTIVITY_MAP = "device_activity_map";
    public static final String KEY_DEVICE_ACTIVITY = "device_activity";
    public static final String KEY_DEVICE_OAM = "device_oam";
    public static final String KEY_DEVICE_ALARM_ARRAY = "device_alarm_array";
    public static final String KEY_DEVICE_ALARM_LIST = "device_alarm_list";
    public static final String KEY_TRIGGER_ACTIVITY = "trigger_activity";
    public static final String KEY_ACTIVATED_TRIGGER = "activated_trigger";
    public static final String KEY_DEVICE_TRIGGER_CREATE = "device_trigger_create";
    public static final String KEY_DEVICE_TRIGGER_ACTIVATED = "device_trigger_activated";
    public static final String KEY_DEVICE_TRIGGER = "device_trigger";
    public static final String KEY_CALLBACK_SUCCESS = "callback_success";
    public static final String KEY_TASK_CALLBACK = "task_callback";
    public static final String KEY_CURRENT_TIME = "current_time";
    public static final String KEY_CALLBACK_TIME_INTERVAL = "callback_time_interval";
    public static final String KEY_IS_CALLBACK_TASK_DETAIL = "is_callback_task_detail";
    public static final String KEY_CALLBACK_TIME_INTERVAL_TRIGGERED = "callback_time_interval_triggered";
    public static final String KEY_LAST_CALLBACK_TIME = "last_callback_time";
    /**
     * getDeviceActivity treats a component name exactly equal to this prefix as a wildcard and
     * resolves it to a step key that starts with it.
     */
    public static final String PERFECT_CMP_NAME_PREFIX = "perfectDevice";
    public static final String SENDER_SUFFIX = "Sender";
    public static final String KEY_SEND_RESPONSE = "send_response";
    public static final String KEY_ACTIVITY_ACTION = "activity_action";
    public static final String KEY_LHD_ACTION = "lhd_action";

    public static final String KEY_LHD = "lhd";
    public static final String KEY_ROBOT_STATUS = "robot_status";

    public static final String KEY_ROBOT_NAME = "robot_name";
    public static final String KEY_BROTHER_ROLLER_NAME = "brother_roller_name";
    public static final String KEY_LHD_STATUS = "lhd_status";
    public static final String KEY_RATTLETRAP_CMD_SEQ = "rattletrap_cmd_seq";
    public static final String KEY_DEVICE_NAME_WITH_LHD = "device_name_with_lhd";

    public static final String KEY_CREATE_TIME = "create_time";
    public static final String KEY_NOW_TIME = "now_time";
    public static final String KEY_TRIGGERED = "triggered";

    public static final String KEY_HTTP_URL = "url";

    public static final String KEY_HTTP_METHOD = "method";

    public static final String KEY_HTTP_BODY = "body";

    public static final String KEY_SERVICE_TYPE = "service_type";

    public static final String KEY_REPORT_MODE = "report_mode";

    public static final String KEY_REPORT_STATUS_MAP = "report_status_map";

    public static final String KEY_CURRENT_ALARM_INFO_MAP = "current_alarm_info_map";

    public static final String KEY_CURRENT_ALARM = "current_alarm";

    public static final String KEY_ALARM_CODE_MAP_FOR_GENERATION = "alarm_code_map_for_generation";

    public static final String KEY_ALARM_CODE_MAP_FOR_REPORTED = "alarm_code_map_for_reported";

    public static final String KEY_ALARM_CODE_MAP_FOR_ELIMINATION = "alarm_code_map_for_elimination";

    public static final String KEY_ALARM_FOR_UPDATE = "alarm_for_update";

    public static final String KEY_REPORT_SUCCESS = "report_success";

    public static final String KEY_ALARM_REPORTABLE = "alarm_reportable";

    public static final String KEY_REPORT_ALARM = "report_alarm";

    public static final String KEY_EVENT = "event";

    public static final String KEY_RULE = "rule";

    public static final String KEY_OUTPUT_MSG = "output_msg";

    public static final String KEY_INPUT_MSG = "input_msg";

    public static final String KEY_CONDITION_FIELDS = "condition_fields";

    public static final String KEY_ROBOTS = "robots";

    public static final String KEY_ACTIVITY_NAME = "activity_name";

    public static final String KEY_CMD_SEQ = "cmd_seq";

    public static final String KEY_ACTIVITY_FROM = "activity_from";

    public static final String KEY_TASK_ID = "task_id";

    public static final String KEY_TASK_DETAIL_ID = "task_detail_id";

    public static final String KEY_X = "x";

    public static final String KEY_Y = "y";

    public static final String KEY_Z = "z";

    public static final String KEY_CARRIER_TYPE = "carrier_type";

    public static final String KEY_TRAY_ID = "tray_id";

    public static final String KEY_LOG_MSG = "log_msg";

    public static final String KEY_DEVICE_GROUP = "device_group";

    public static final String KEY_TRIGGER_EXECUTABLE = "trigger_executable";

    public static final String KEY_ELE_DEVICE_LIST = "ele_device_list";

    public static final String KEY_ELE_NAME_AREA_CONFIG_MAP = "ele_name_area_config_map";

    public static final String KEY_ELE_FLOOR_Z = "ele_floor_z";

    public static final String KEY_ELE_MODE = "ele_mode";

    public static final String KEY_MERLIN_AREA_STATUS = "merlin_area_status";

    public static final String KEY_DEVICE_REG = "device_reg";

    public static final String KEY_DEVICE_REG_RSP = "device_reg_rsp";

    public static final String KEY_EXECUTING = "executing";

    public static final String KEY_CALLBACK = "callback";

    public static final String KEY_DEVICE_CMD_STS = "device_cmd_sts";

    public static final String KEY_DEVICE_CMD_STS_MAP = "device_cmd_sts_map";

    public static final String KEY_DEVICE_TYPE_AND_NAMES = "device_type_and_names";

    public static final String KEY_DEVICE_TYPE_AND_STATUS_MAP = "device_type_and_status_map";

    public static final String KEY_DEVICE_TYPE_AND_ACTIVITY_MAP = "device_type_and_activity_map";

    public static final String KEY_RELATIONSHIP_EXECUTE_RESULT = "relationship_execute_result";

    public static final String KEY_ASSOCIATION_DEVICES = "association_devices";

    public static final String KEY_EXCLUSION_DEVICES = "exclusion_devices";

    public static final String KEY_OWN_EXCLUSION_LOCK = "own_exclusion_lock";

    public static final String KEY_ACTIVITY_COMPLETE = "activity_complete";

    public static final String KEY_TASK_STATE = "task_state";

    /**
     * Registry of chains waiting for later values, keyed as deviceType + "_" + deviceName.
     * updateFutureParam stores or replaces an entry and updateFutureObj forwards values to it; a
     * concurrent map lets different threads do both without extra locking. The capacity of 10 is
     * only an initial sizing hint, and the map grows as needed.
     */
    public static final ConcurrentHashMap<String, RattletrapDeviceChain> FUTURE_PARAM_MAP = new ConcurrentHashMap<>(10);


    /**
     * Runs the chain named by deviceChain's chain id. The chain's class must be registered in
     * CHAIN_ID_AND_CHAIN_CLS_MAP and must expose a static boolean INIT_SUCCESS and a public static
     * no-argument loadChain(). loadChain is called only while INIT_SUCCESS is false, so a chain
     * that is already loaded is not loaded again on later runs.
     */
    public static LiteflowResponse doChain(RattletrapDeviceChain deviceChain) throws Exception {
        Class<?> cls = RattletrapChainConfigHelper.CHAIN_ID_AND_CHAIN_CLS_MAP.get(deviceChain.getChainId());
        if (null == cls) {
            String msg = String.format("chainId=%s chainLoader is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        // get(null) reads the field as a static; a missing field throws NoSuchFieldException, an
        // instance field makes get(null) fail, and a null value fails while unboxing to boolean.
        boolean initSuccess = (boolean) cls.getDeclaredField("INIT_SUCCESS").get(null);
        if (!initSuccess) {
            Method method = cls.getMethod("loadChain");
            method.invoke(null);
        }
        // The flag is read again because loadChain reports success only by setting INIT_SUCCESS
        // and its return value is ignored, so a load that returns normally but leaves the flag
        // false still ends in the exception below.
        initSuccess = (boolean) cls.getDeclaredField("INIT_SUCCESS").get(null);
        if (!initSuccess) {
            String msg = String.format("[RATTLETRAP_CHAIN]: chainId=%s init fail", deviceChain.getChainId());
            throw new Exception(msg);
        }

        // FlowExecutor must exist as a Spring bean, otherwise requireNonNull throws a
        // NullPointerException. deviceChain itself is passed as the request data, which is the
        // object checkRequestData expects components to receive.
        return Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).execute2Resp(deviceChain.getChainId(), deviceChain);
    }

    /**
     * Looks up the cached status of one device and turns a missing entry into a checked exception,
     * so callers get either a status object or an exception, never null. The argument order here
     * is (name, type), unlike getDeviceConfig(String, String) further down, which takes (type,
     * name).
     */
    public static JSONObject getDeviceStatus(String deviceName, String deviceType) throws Exception {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        if (null == deviceStatus) {
            String msg = String.format("deviceName=%s deviceType=%s deviceStatus is nonexistent", deviceName, deviceType);
            throw new Exception(msg);
        }
        return deviceStatus;
    }

    /**
     * Same contract for one activity state identified by device name, type and activity uid: the
     * state is returned, or an exception naming the uid is thrown, never null.
     */
    public static RattletrapDeviceActivityState getDeviceActivityState(String deviceName, String deviceType, String deviceActivityUid)
            throws Exception {
        RattletrapDeviceActivityState activityState = RattletrapDeviceActivityStateHelper.getOne(deviceName, deviceType, deviceActivityUid);
        if (null == activityState) {
            String msg = String.format("[DEVICE_ACTIVITY_STATE]: deviceName=%s  uid=%s is nonexistent", deviceName, deviceActivityUid);
            throw new Exception(msg);
        }
        return activityState;
    }

    /**
     * Core lookup for component outputs. tuskCmpStepMap maps a component name to its step map, and
     * the outputs sit under the literal key "output_params", the same string as KEY_OUTPUT_PARAMS.
     * A missing component and a missing "output_params" each raise their own message, so the text
     * shows which level was absent. A value that is not a Map throws ClassCastException here,
     * wrong key or value types show up only later, and a key present with a null value returns
     * null.
     */
    public static Map<String, Object> getOutputParams(String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap)
            throws Exception {
        if (!tuskCmpStepMap.containsKey(cmpName)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s is nonexistent", chainId, cmpName);
            throw new Exception(msg);
        }
        Map<String, Object> cmpStepMap = tuskCmpStepMap.get(cmpName);
        if (!cmpStepMap.containsKey("output_params")) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params is nonexistent", chainId, cmpName);
            throw new Exception(msg);
        }
        Map<String, Object> outputParamsMap = (Map<String, Object>) cmpStepMap.get("output_params");
        return outputParamsMap;
    }

    /**
     * Lenient form of getOutputParams for optional values: an absent component, an absent
     * "output_params" or an absent key all yield null instead of an exception. T is inferred from
     * the caller's target, so the cast is unchecked and a value of another type throws
     * ClassCastException only where the caller uses it. createTaskCallbackPaladin reads the tray
     * id this way and then asserts that it is present.
     */
    public static <T> T getCmpOutputValue(RattletrapDeviceChain deviceChain, String cmpName, String key)
            throws Exception {
        Map<String, Map<String, Object>> tuskCmpStepMap = deviceChain.getTuskCmpStepMap();
        if (!tuskCmpStepMap.containsKey(cmpName)) {
            return null;
        }
        Map<String, Object> cmpStepMap = tuskCmpStepMap.get(cmpName);
        if (!cmpStepMap.containsKey("output_params")) {
            return null;
        }
        Map<String, Object> outputParamsMap = (Map<String, Object>) cmpStepMap.get("output_params");
        return (T) outputParamsMap.get(key);
    }

    /**
     * Reads the map device configuration published by the component named
     * "checkExistDeviceConfigCmp". Calling it before that component has stored its output throws,
     * and so does a missing device_config entry.
     */
    public static MapDeviceConfig getDeviceConfig(String chainId, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(
                chainId,
                "checkExistDeviceConfigCmp",
                tuskCmpStepMap
        );
        if (!outputParamsMap.containsKey(KEY_DEVICE_CONFIG)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's device_config is nonexistent",
                    chainId, "checkExistDeviceConfigCmp"
            );
            throw new Exception(msg);
        }
        return (MapDeviceConfig) outputParamsMap.get(KEY_DEVICE_CONFIG);
    }

    /**
     * Flattens the step lists of every entry into one list of JSON objects, in the map's iteration
     * order and then list order; an empty map gives an empty list. Each object carries the node
     * id, step type, success flag, node name, tag and time spent, plus the exception text when the
     * step has one. Each such exception is also logged under "doChainException".
     */
    public static List<JSONObject> getResList(Map<String, List<CmpStep>> stepMap) {
        List<JSONObject> cmdSteps = new ArrayList<>();
        for (Map.Entry<String, List<CmpStep>> entry : stepMap.entrySet()) {
            for (CmpStep cmpStep : entry.getValue()) {
                JSONObject res = new JSONObject();
                res.put(KEY_NODE_ID, cmpStep.getNodeId());
                res.put("stepType", cmpStep.getStepType());
                res.put(KEY_NODE_IS_SUCCESS, cmpStep.isSuccess());
                res.put(KEY_NODE_NAME, cmpStep.getNodeName());
                res.put("tag", cmpStep.getTag());
                res.put("timeSpent", cmpStep.getTimeSpent());
                // Some exceptions carry no message, a plain NullPointerException for example, so
                // the text falls back to toString(), which at least names the exception class.
                if (null != cmpStep.getException()) {
                    String message = cmpStep.getException().getMessage();
                    res.put(KEY_NODE_EXCEPTION, null == message ? cmpStep.getException().toString() : message);
                    LoggerUtil.logError("doChainException", cmpStep.getException());
                }
                cmdSteps.add(res);
            }
        }
        return cmdSteps;
    }

    /**
     * Makes a component fail when its request data is not a RattletrapDeviceChain; null also
     * fails, because instanceof is false for null.
     */
    public static void checkRequestData(String chainId, Object requestData) throws Exception {
        if (!(requestData instanceof RattletrapDeviceChain)) {
            String msg = String.format(
                    "[DEVICE_CHAIN]: chainId=%s requestData is not instance of RattletrapDeviceChain",
                    chainId
            );
            throw new Exception(msg);
        }
    }

    /**
     * Returns null when the task detail key is absent or holds null; any other type stored under
     * it makes the cast throw ClassCastException.
     */
    public static TaskLotharDetailDto getTaskLotharDetailDto(RattletrapDeviceChain deviceChain) throws Exception {
        Object value = deviceChain.getInputParamMap().get(KEY_TASK_LOTHAR_DETAIL);
        return ObjectUtil.isNull(value) ? null : (TaskLotharDetailDto) value;
    }

    /**
     * Returns the heartbeat map published by the given component, whose outer keys are Integer
     * service ids. The cast targets the concrete HashMap class, so a value stored as another Map
     * implementation throws ClassCastException even with the same contents.
     */
    public static HashMap<Integer, HashMap<String, JSONObject>> getAllTuskServiceDeviceHbMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {

        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_ALL_TUSK_SERVICE_ID_AND_DEVICE_HB_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's all_tusk_service_id_and_device_hb_map is nonexistent",
                    chainId, cmpName
            );
            throw new Exception(msg);
        }
        HashMap<Integer, HashMap<String, JSONObject>> res
                = (HashMap<Integer, HashMap<String, JSONObject>>) outputParamsMap.get(KEY_ALL_TUSK_SERVICE_ID_AND_DEVICE_HB_MAP);
        return res;
    }

    /**
     * Same pattern for current device status, but the cast targets ConcurrentHashMap: a value
     * stored as a HashMap or any other map fails with ClassCastException.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> getAllTuskServiceIdAndDeviceStatusMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws
            Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_ALL_TUSK_SERVICE_ID_AND_DEVICE_STATUS_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's all_tusk_service_id_and_device_status_map is nonexistent",
                    chainId, cmpName
            );
            throw new Exception(msg);
        }
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> res
                = (ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>>)
                outputParamsMap.get(KEY_ALL_TUSK_SERVICE_ID_AND_DEVICE_STATUS_MAP);
        return res;
    }

    /**
     * Offline status counterpart; unlike the two getters above it casts to the Map interface, so
     * any map implementation is accepted.
     */
    public static Map<Integer, Map<String, JSONObject>> getAllTuskServiceIdAndOfflineDeviceStatusMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {

        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_ALL_TUSK_SERVICE_ID_AND_OFFLINE_DEVICE_STATUS_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's "
                            + "all_tusk_service_id_and_offline_device_status_map is nonexistent",
                    chainId, cmpName
            );
            throw new Exception(msg);
        }
        Map<Integer, Map<String, JSONObject>> res
                = (Map<Integer, Map<String, JSONObject>>) outputParamsMap
                .get(KEY_ALL_TUSK_SERVICE_ID_AND_OFFLINE_DEVICE_STATUS_MAP);
        return res;
    }

    /**
     * Reads one device heartbeat object; the cast needs a fastjson JSONObject, so a plain Map
     * stored under device_hb throws ClassCastException.
     */
    public static JSONObject getDeviceHb(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {

        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_DEVICE_HB)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's device_hb is nonexistent", chainId, cmpName);
            throw new Exception(msg);
        }
        return (JSONObject) outputParamsMap.get(KEY_DEVICE_HB);
    }

    /**
     * Offline status of one device, with the same JSONObject cast as the heartbeat getter.
     */
    public static JSONObject getOfflineDeviceStatus(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_OFFLINE_DEVICE_STATUS)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's offline_device_status is nonexistent",
                    chainId, cmpName
            );
            throw new Exception(msg);
        }
        return (JSONObject) outputParamsMap.get(KEY_OFFLINE_DEVICE_STATUS);
    }

    /**
     * Casts to Integer directly, so a value stored as a Long or a numeric string throws
     * ClassCastException. The getTuskServiceId(RattletrapDeviceChain) overload is looser because
     * it parses the value's text, so "12" and 12 both give 12 there.
     */
    public static Integer getTuskServiceId(String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap)
            throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_TUSK_SERVICE_ID)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's tusk_service_id is nonexistent",
                    chainId, cmpName
            );
            throw new Exception(msg);
        }
        return (Integer) outputParamsMap.get(KEY_TUSK_SERVICE_ID);
    }

    /**
     * Returns the client object a component stored under paladin_lettuce_client; callers get that
     * stored instance itself.
     */
    public static PaladinLettuceClient getPaladinLettuceClient(String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap)
            throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_PALADIN_LETTUCE_CLIENT)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's paladin_lettuce_client is nonexistent",
                    chainId, cmpName
            );
            throw new Exception(msg);
        }
        return (PaladinLettuceClient) outputParamsMap.get(KEY_PALADIN_LETTUCE_CLIENT);
    }

    /**
     * String-keyed map of status JSON objects published by a component; only the Map type is
     * checked by the cast.
     */
    public static Map<String, JSONObject> getDeviceStatusMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_DEVICE_STATUS_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's device_status_map is nonexistent", chainId, cmpName);
            throw new Exception(msg);
        }
        Map<String, JSONObject> res = (Map<String, JSONObject>) outputParamsMap.get(KEY_DEVICE_STATUS_MAP);
        return res;
    }

    /**
     * Status objects grouped into lists under String keys, read from device_type_and_status_map;
     * element types are not checked until used.
     */
    public static Map<String, List<JSONObject>> getDeviceTypeAndStatusMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);

        if (!outputParamsMap.containsKey(KEY_DEVICE_TYPE_AND_STATUS_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's "
                    + "device_types_and_status_map is nonexistent", chainId, cmpName);
            throw new Exception(msg);
        }
        Map<String, List<JSONObject>> res = (Map<String, List<JSONObject>>) outputParamsMap.get(KEY_DEVICE_TYPE_AND_STATUS_MAP);
        return res;

    }


    /**
     * Delegates to getStringAndJSONObjectMap, which holds the shared existence check and cast for
     * String-to-JSONObject outputs.
     */
    public static Map<String, JSONObject> getPaladinDeviceActivityMap(String chainId, String cmpName,
                                                                      Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        return getStringAndJSONObjectMap(chainId, cmpName, tuskCmpStepMap, KEY_PALADIN_DEVICE_ACTIVITY_MAP);
    }

    /**
     * Same delegation for the command status map stored under device_cmd_sts_map.
     */
    public static Map<String, JSONObject> getDeviceCmdStsMap(String chainId, String cmpName,
                                                             Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        return getStringAndJSONObjectMap(chainId, cmpName, tuskCmpStepMap, KEY_DEVICE_CMD_STS_MAP);
    }

    /**
     * Two-level map, String to String to JSONObject, read from all_device_reg_info_map with the
     * shared error text that names the missing key.
     */
    public static Map<String, Map<String, JSONObject>> getAllDeviceRegInfoMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_ALL_DEVICE_REG_INFO_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpName, KEY_ALL_DEVICE_REG_INFO_MAP);
            throw new Exception(msg);
        }
        Map<String, Map<String, JSONObject>> res
                = (Map<String, Map<String, JSONObject>>) outputParamsMap.get(KEY_ALL_DEVICE_REG_INFO_MAP);
        return res;
    }

    /**
     * String-keyed RattletrapDeviceActivity objects from device_activity_map. Values are not
     * checked by the cast, so a map holding JSON objects instead of activities fails only when an
     * element is used as an activity.
     */
    public static Map<String, RattletrapDeviceActivity> getDeviceActivityMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_DEVICE_ACTIVITY_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpName, KEY_DEVICE_ACTIVITY_MAP);
            throw new Exception(msg);
        }
        Map<String, RattletrapDeviceActivity> res
                = (Map<String, RattletrapDeviceActivity>) outputParamsMap.get(KEY_DEVICE_ACTIVITY_MAP);
        return res;
    }

    /**
     * Device configurations as a two-level String-keyed map of DeviceConfig, read from
     * all_device_config_map.
     */
    public static Map<String, Map<String, DeviceConfig>> getAllDeviceConfigMap(String chainId, String cmpName,
                                                                               Map<String, Map<String, Object>> tuskCmpStepMap) throws
            Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_ALL_DEVICE_CONFIG_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpName, KEY_ALL_DEVICE_CONFIG_MAP);
            throw new Exception(msg);
        }
        Map<String, Map<String, DeviceConfig>> res
                = (Map<String, Map<String, DeviceConfig>>) outputParamsMap.get(KEY_ALL_DEVICE_CONFIG_MAP);
        return res;
    }

    /**
     * Alarm map delegation for the key all_device_alarm_map.
     */
    public static Map<String, JSONObject> getAllDeviceAlarmMap(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        return getStringAndJSONObjectMap(chainId, cmpName, tuskCmpStepMap, KEY_ALL_DEVICE_ALARM_MAP);
    }


    /**
     * Shared body for the getters whose output is a Map<String, JSONObject>. It takes the output
     * key as an argument so the error message names exactly that key. Only the Map type is
     * verified at run time.
     */
    private static Map<String, JSONObject> getStringAndJSONObjectMap(
            String chainId, String cmpName,
            Map<String, Map<String, Object>> tuskCmpStepMap, String key) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(key)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpName, key);
            throw new Exception(msg);
        }
        Map<String, JSONObject> res
                = (Map<String, JSONObject>) outputParamsMap.get(key);
        return res;
    }

    /**
     * Three-argument overload that reads a status object from a component's outputs, while the
     * two-argument overload above reads the status cache instead; Java picks between them by
     * argument count.
     */
    public static JSONObject getDeviceStatus(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        return getJsonObject(chainId, cmpName, tuskCmpStepMap, KEY_DEVICE_STATUS);
    }

    /**
     * Reads the device activity object from a component's outputs. A component name exactly equal
     * to "perfectDevice" is a wildcard resolved to a step key that starts with it; for example,
     * with keys {"checkExistDeviceConfigCmp", "perfectDeviceLift"} it becomes "perfectDeviceLift".
     * With several matching keys findAny gives no order guarantee, so which component wins is
     * unspecified; with none, the Assert fails and names the chain id.
     */
    public static JSONObject getDeviceActivity(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        if (StringUtil.equals(cmpName, PERFECT_CMP_NAME_PREFIX)) {
            // The read-only view only ensures the key search cannot change the caller's map; the
            // lookup below still uses the original map.
            Map<String, Map<String, Object>> unmodifiableMap = Collections.unmodifiableMap(tuskCmpStepMap);
            cmpName = unmodifiableMap.keySet().stream()
                    .filter(s -> s.startsWith(PERFECT_CMP_NAME_PREFIX))
                    .findAny()
                    .orElse(null);
            Assert.notNull(cmpName,
                    "[DEVICE_CHAIN]: chainId={} cmp={} is nonexistent", chainId, PERFECT_CMP_NAME_PREFIX);

        }
        return getJsonObject(chainId, cmpName, tuskCmpStepMap, KEY_DEVICE_ACTIVITY);
    }

    /**
     * Looks up a static device configuration. Note the (type, name) argument order, which is
     * reversed in the call to DeviceConfigHelper. For device types listed in AGV_DEVICE_LIST a
     * missing configuration returns null instead of throwing, so callers handling those types must
     * check for null.
     */
    public static DeviceConfig getDeviceConfig(String deviceType, String deviceName) throws Exception {
        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceName, deviceType);
        if (null == deviceConfig && !DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            String msg = String.format("[DEVICE_CONFIG]: deviceName=%s deviceType=%s is nonexistent",
                    deviceName, deviceType);
            throw new Exception(msg);
        }
        return deviceConfig;
    }


    /**
     * Shared body for single JSONObject outputs, parallel to getStringAndJSONObjectMap. The
     * message names the missing key, and the cast requires a fastjson JSONObject.
     */
    private static JSONObject getJsonObject(String chainId, String cmpName,
                                            Map<String, Map<String, Object>> tuskCmpStepMap, String key) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(key)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpName, key);
            throw new Exception(msg);
        }
        return (JSONObject) outputParamsMap.get(key);
    }

    public static JSONObject getDeviceOam(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        return getJsonObject(chainId, cmpName, tuskCmpStepMap, KEY_DEVICE_OAM);
    }

    /**
     * The alarm list is read as a fastjson JSONArray; any other List type stored under
     * device_alarm_array throws ClassCastException.
     */
    public static JSONArray getDeviceAlarmArray(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_DEVICE_ALARM_ARRAY)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpName, KEY_DEVICE_ALARM_ARRAY);
            throw new Exception(msg);
        }
        return (JSONArray) outputParamsMap.get(KEY_DEVICE_ALARM_ARRAY);
    }

    /**
     * Pushes one value into the chain registered for this device, if there is one. With nothing
     * registered under deviceType + "_" + deviceName the call does nothing and the value is
     * dropped; for example, type "LIFT" and name "L1" address the key "LIFT_L1". What happens to
     * the value is decided by RattletrapDeviceChain.updateFutureObj.
     */
    public static void updateFutureObj(
            String deviceType,
            String deviceName,
            String key,
            Object obj
    ) {
        if (FUTURE_PARAM_MAP.containsKey(deviceType + "_" + deviceName)) {
            RattletrapDeviceChain rattletrapDeviceChain = FUTURE_PARAM_MAP.get(deviceType + "_" + deviceName);
            rattletrapDeviceChain.updateFutureObj(key, obj);
        }
    }

    /**
     * Registers a chain for later updateFutureObj calls, replacing any chain already registered
     * under the same device type and name.
     */
    public static void updateFutureParam(
            String deviceType,
            String deviceName,
            RattletrapDeviceChain param
    ) {
        FUTURE_PARAM_MAP.put(deviceType + "_" + deviceName, param);
    }

    /**
     * Returns the static INPUT_PARAM_KEYS list declared on the chain's registered class; the
     * stored list itself is returned, not a copy. Unlike doChain it does not call loadChain first,
     * and an unregistered chain id throws.
     */
    public static List<String> getChainInputParamKeys(String chainId) throws Exception {
        Class<?> cls = RattletrapChainConfigHelper.CHAIN_ID_AND_CHAIN_CLS_MAP.get(chainId);
        if (null == cls) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s is nonexistent", chainId);
            throw new Exception(msg);
        }
        List<String> chainInputParamKeys = (List<String>) cls.getDeclaredField("INPUT_PARAM_KEYS").get(null);
        return chainInputParamKeys;
    }

    /**
     * Builds the extra fields that getPerfectedActivity merges into a request's first info
     * element. Null lift bottom, height, no-scan and op-mode values default to 0. The carrier
     * record is fetched with the chain's service id and carrier type, and liftBottom and doHeight
     * are added to it, while noScan and opMode stay at the top level. Example: carrier type 5,
     * liftBottom null, doHeight 300, noScan 1 and opMode null give {"trayInfo":{carrier fields,
     * "liftBottom":0, "doHeight":300}, "noScan":1, "opMode":0}.
     */
    @NotNull
    public static JSONObject getAdditionalInfo(RattletrapDeviceChain deviceChain, TaskLotharDetailDto taskLotharDetailDto) throws Exception {
        int liftBottom = null == taskLotharDetailDto.getLiftBottom() ? 0 : taskLotharDetailDto.getLiftBottom();
        int doHeight = null == taskLotharDetailDto.getDoHeight() ? 0 : taskLotharDetailDto.getDoHeight();
        int noScan = null == taskLotharDetailDto.getNoScan() ? 0 : taskLotharDetailDto.getNoScan();
        int opMode = null == taskLotharDetailDto.getOpMode() ? 0 : taskLotharDetailDto.getOpMode();
        // Both the carrier type and the service id are required input parameters: getCarrierType
        // and getTuskServiceId assert that they are present, and a non-numeric value throws
        // NumberFormatException.
        Integer trayTempId = getCarrierType(deviceChain);
        JSONObject trayInfo = PaladinHelper.getCarrier(getTuskServiceId(deviceChain), String.valueOf(trayTempId));
        JSONObject additionalInfo = new JSONObject();
        trayInfo.put("liftBottom", liftBottom);
        trayInfo.put("doHeight", doHeight);
        additionalInfo.put("trayInfo", trayInfo);
        additionalInfo.put("noScan", noScan);
        additionalInfo.put("opMode", opMode);
        return additionalInfo;
    }

    /**
     * Builds the activity sent to a device for the given action. The stored request is parsed, any
     * additional info is merged into cmd.info[0], and the result goes through TslService as the
     * input parameters of the function named by action for the chain's device type. The device's
     * registered "dev_type" is added when a registration exists. When additionalInfo is given, the
     * request must contain a cmd object with a non-empty info array, otherwise the merge throws.
     */
    public static RattletrapDeviceActivity getPerfectedActivity(RattletrapDeviceChain deviceChain, String action, JSONObject additionalInfo) throws
            Exception {
        RattletrapDeviceActivity deviceActivity = new RattletrapDeviceActivity();
        JSONObject deviceCmd = getActivityRequest(deviceChain);
        if (ObjectUtil.isNotNull(additionalInfo)) {
            JSONObject cmd = deviceCmd.getJSONObject("cmd");
            JSONArray info = cmd.getJSONArray("info");
            JSONObject json = info.getJSONObject(0);
            // putAll overwrites same-named keys already present in info[0], so the additional info
            // wins over the stored request.
            json.putAll(additionalInfo);
            // Storing the array back keeps the edit even when getJSONArray had to convert the
            // stored value into a new array; when it returned the same instance, this only stores
            // it again.
            cmd.put("info", info);
        }
        TslParam tslParam = TslParam.builder()
                .deviceType(deviceChain.getDeviceType())
                .type(TslTypeEnum.FUNCTIONS.getType())
                .name(action)
                .paramType(TslParamTypeEnum.IN.getType())
                .dataSource(deviceCmd)
                .build();
        JSONObject res = Objects.requireNonNull(SpringContextUtil.getBean(TslService.class)).parse(tslParam);
        JSONObject reg = Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class))
                .getOne(deviceChain.getDeviceName(), deviceChain.getDeviceType());
        if (null != reg) {
            res.put("dev_type", reg.getString("dev_type"));
        }
        // Properties with matching names and types are copied from the chain into the new activity
        // first, so the explicit setters below win over anything copied under the same property
        // names.
        BeanUtils.copyProperties(deviceChain, deviceActivity);
        deviceActivity.setRequest(res.toJSONString());
        deviceActivity.setResponse(getActivityResponse(deviceChain).toJSONString());
        deviceActivity.setTaskLotharDetailDto(getTaskLotharDetailDto(deviceChain));
        return deviceActivity;
    }

    /**
     * Finds the activity a chain works on. When the from value is "merlinArea", it comes from
     * LiteFlowActivityConfigHelper by uid and is given the chain's device name and type, with the
     * first robot, or "" when there are none, as the agv number. Otherwise the device_activity
     * input parameter is serialised to JSON and parsed back, which yields a new
     * RattletrapDeviceActivity whether the stored value was an activity or a map. The uid is
     * required on both paths because getActivityUid asserts it first.
     */
    public static RattletrapDeviceActivity getCommonActivity(RattletrapDeviceChain deviceChain) throws Exception {
        RattletrapDeviceActivity deviceActivity = null;
        String from = (String) deviceChain.getInputParamMap().get(KEY_ACTIVITY_FROM);
        String activityUid = getActivityUid(deviceChain);
        if ("merlinArea".equals(from)) {
            deviceActivity = LiteFlowActivityConfigHelper.getOne(activityUid);
            Assert.notNull(deviceActivity,
                    "[LITE_FLOW_DEVICE_ACTIVITY_CONFIG]: deviceType={} deviceName={} uid={} deviceActivityConfig is nonexistent",
                    deviceChain.getDeviceType(), deviceChain.getDeviceName(), activityUid);
            deviceActivity.setDeviceName(deviceChain.getDeviceName());
            deviceActivity.setDeviceType(deviceChain.getDeviceType());
            List<String> robots = getActivityRobots(deviceChain);
            String agvNo = CollectionUtil.isEmpty(robots) ? "" : robots.get(0);
            deviceActivity.setAgvNo(agvNo);
        } else {
            Object value = deviceChain.getInputParamMap().get(KEY_DEVICE_ACTIVITY);
            if (ObjectUtil.isNotNull(value)) {
                deviceActivity = JSONObject.parseObject(JSONObject.toJSONString(value), RattletrapDeviceActivity.class);
            }
        }
        // One check covers both paths: a missing configuration, or a missing device_activity
        // parameter on the second path, fails here.
        Assert.notNull(deviceActivity,
                "[DEVICE_CHAIN]: deviceType={} deviceName={} uid={} deviceActivity is nonexistent",
                deviceChain.getDeviceType(), deviceChain.getDeviceName(), activityUid);
        return deviceActivity;
    }

    /**
     * Produces a copy of step JSON for logging in which every value becomes its toString() text
     * and a null value becomes the string "null". Keys and list order are kept, and the input
     * objects are left unchanged.
     */
    public static List<JSONObject> getResList4Log(List<JSONObject> list) {
        List<JSONObject> resList = new ArrayList<>(list.size());
        for (JSONObject cmpStep : list) {
            JSONObject res = new JSONObject();
            for (Map.Entry<String, Object> entry : cmpStep.entrySet()) {
                res.put(entry.getKey(), Objects.requireNonNullElse(entry.getValue(), "null").toString());
            }
            resList.add(res);
        }
        return resList;
    }

    /**
     * Decides the action name of the chain's activity. A non-null lhd_action input parameter wins;
     * otherwise cmd.type of the parsed request is used. "COMMON" is returned when cmd is missing,
     * is not a JSON object, or has an empty type. For example, {"cmd":{"type":"LOAD"}} gives
     * "LOAD", while {"cmd":"x"} gives "COMMON".
     */
    public static String getActivityActionByDeviceChain(RattletrapDeviceChain deviceChain) {
        Object lhdActivityAction = deviceChain.getInputParamMap().get(KEY_LHD_ACTION);
        if (null != lhdActivityAction) {
            return lhdActivityAction.toString();
        }
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        // getActivityRequest already asserts that the stored value exists; this second check
        // covers a parse result of null.
        Assert.notNull(request,
                "[DEVICE_CHAIN]: chainId={} deviceName={} deviceType={} request is null",
                deviceChain.getChainId(), deviceChain.getDeviceName(), deviceChain.getDeviceType());
        Object cmd = request.get("cmd");
        if (!(cmd instanceof JSONObject)) {
            return "COMMON";
        }
        String type = ((JSONObject) cmd).getString("type");
        return StringUtil.isNotEmpty(type) ? type : "COMMON";
    }

    /**
     * Text-based variant with a different default: it returns "" for an empty request, a missing
     * cmd or a missing type, not "COMMON". A type key present with a null value returns null. The
     * request must be valid JSON object text, otherwise parseObject throws.
     */
    public static String getActivityActionByRequest(String request) {
        String action = "";
        if (StringUtil.isEmpty(request)) {
            return action;
        }
        JSONObject requestJson = JSONObject.parseObject(request);
        if (!requestJson.containsKey("cmd")) {
            return action;
        }
        JSONObject cmd = requestJson.getJSONObject("cmd");
        if (!cmd.containsKey("type")) {
            return action;
        }
        return cmd.getString("type");
    }

    /**
     * Reads the output_msg JSON object a component stored; cmpId plays the same role as cmpName in
     * the other getters.
     */
    public static JSONObject getOutputMsg(String chainId, String cmpId, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        return getJsonObject(chainId, cmpId, tuskCmpStepMap, KEY_OUTPUT_MSG);
    }

    /**
     * Finds the protocol of the chain's activity, trying sources in order. Types in
     * AGV_DEVICE_LIST take the "protocol" field of the device status, looked up by robot_name when
     * one is given and by device name otherwise. "merlinArea" activities take it from the LiteFlow
     * activity configuration, and all others take it from the device's configured activity with
     * this uid, or "" when there is none. An empty result falls back to the activity_protocol
     * input parameter.
     */
    public static String getActivityProtocol(RattletrapDeviceChain deviceChain) throws Exception {
        String protocol = "";
        String from = (String) deviceChain.getInputParamMap().get(KEY_ACTIVITY_FROM);
        String activityUid = getActivityUid(deviceChain);
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceChain.getDeviceType())) {
            String robotName = (String) deviceChain.getInputParamMap().get(KEY_ROBOT_NAME);
            String deviceName = StringUtil.isNotEmpty(robotName) ? robotName : deviceChain.getDeviceName();
            // getDeviceStatus throws when no status is cached, so the AGV path fails here instead
            // of reaching the activity_protocol fallback.
            JSONObject deviceStatus = getDeviceStatus(deviceName, deviceChain.getDeviceType());
            Assert.notNull(deviceStatus, "deviceType={} deviceName={} deviceStatus is nonexistent", deviceChain.getDeviceType(), deviceChain.getDeviceName());
            protocol = deviceStatus.getString("protocol");
        } else if ("merlinArea".equals(from)) {
            RattletrapDeviceActivity configDeviceActivity = LiteFlowActivityConfigHelper.getOne(activityUid);
            Assert.notNull(configDeviceActivity,
                    "deviceType={} deviceName={} uid={} deviceActivityConfig is nonexistent",
                    deviceChain.getDeviceType(), deviceChain.getDeviceName(), activityUid);
            protocol = configDeviceActivity.getProtocol();
        } else {
            RattletrapDeviceActivity deviceActivity = DeviceConfigHelper.getDeviceActivityByUid(deviceChain.getDeviceName(), deviceChain.getDeviceType(), activityUid);
            protocol = ObjectUtil.isNotNull(deviceActivity) ? deviceActivity.getProtocol() : "";
        }
        if (StringUtil.isEmpty(protocol)) {
            // A missing parameter becomes "" through requireNonNullElse, so only the Assert below
            // reports it.
            protocol = Objects.requireNonNullElse(deviceChain.getInputParamMap().get(KEY_ACTIVITY_PROTOCOL), "").toString();
        }
        Assert.notEmpty(protocol,
                "deviceType={} deviceName={} uid={} protocol is nonexistent",
                deviceChain.getDeviceType(), deviceChain.getDeviceName(), activityUid);
        return protocol;
    }

    /**
     * Builds a chain that will run "doDeviceActivityChain" for an activity. Matching bean
     * properties are copied first, then the activity's fields are written into the input parameter
     * map under the keys that the getters above read. KEY_ROBOTS receives the agv number, which
     * getActivityRobots later parses as a JSON array of strings. KEY_DEVICE_ACTIVITY receives the
     * activity object itself, which getCommonActivity turns into a new copy.
     */
    public static RattletrapDeviceChain createDeviceChain(RattletrapDeviceActivity activity) throws Exception {
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        BeanUtils.copyProperties(activity, deviceChain);
        deviceChain.setChainId("doDeviceActivityChain");
        Map<String, Object> inputParamMap = deviceChain.getInputParamMap();
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ACTIVITY_NAME, activity.getName());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_CMD_SEQ, activity.getCmd_seq());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_TASK_LOTHAR_DETAIL, activity.getTaskLotharDetailDto());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_TUSK_SERVICE_ID, activity.getServiceId());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ACTIVITY_UID, activity.getUid());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ACTIVITY_REQUEST, activity.getRequest());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ACTIVITY_RESPONSE, activity.getResponse());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ACTIVITY_EXECUTION_TIMEOUT, activity.getExecutionTimeout());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ACTIVITY_FROM, activity.getFrom());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_TASK_ID, activity.getTaskId());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_CARRIER_TYPE, activity.getCarrierType());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ROBOTS, activity.getAgvNo());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_DEVICE_ACTIVITY, activity);
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_LHD_ACTION, activity.getLhdAction());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_RATTLETRAP_CMD_SEQ, activity.getRattletrapCmdSeq());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_LHD, activity.getLhd());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_DEVICE_NAME_WITH_LHD, activity.getDeviceNameWithLhd());
        inputParamMap.put(RattletrapLiteFlowHelper.KEY_ROBOT_NAME, activity.getRobotName());
        // The task detail id is written only when the activity carries task detail, so
        // getTaskLotharDetailDto can return null for chains built here.
        if (null != activity.getTaskLotharDetailDto()) {
            inputParamMap.put(RattletrapLiteFlowHelper.KEY_TASK_DETAIL_ID, activity.getTaskLotharDetailDto().getTaskDetailId());
        }
        return deviceChain;
    }

    /**
     * Returns "" when the data code is absent, so callers never get null; any stored value is
     * turned into text with String.valueOf.
     */
    public static String getDataCode(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_DATA_CODE);
        return null == value ? "" : String.valueOf(value);
    }

    /**
     * Same "" fallback for the area code.
     */
    public static String getAreaCode(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_AREA_CODE);
        return null == value ? "" : String.valueOf(value);
    }

    /**
     * Required parameter parsed from its text, so both 12 and "12" give 12; a missing value fails
     * the Assert, and non-numeric text throws NumberFormatException.
     */
    public static Integer getTuskServiceId(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_TUSK_SERVICE_ID);
        Assert.notNull(value, "[DEVICE_CHAIN]:tuskServiceId is null");
        return Integer.parseInt(value.toString());
    }

    /**
     * Same parsing and failure rules as getTuskServiceId, applied to the area activity type.
     */
    public static Integer getAreaActivityType(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_AREA_ACTIVITY_TYPE);
        Assert.notNull(value, "[DEVICE_CHAIN]:areaActivityType is null");
        return Integer.parseInt(value.toString());
    }

    /**
     * Required and cast to String, so a uid stored as a number throws ClassCastException.
     */
    public static String getActivityUid(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_ACTIVITY_UID);
        Assert.notNull(value, "[DEVICE_CHAIN]:activityUid is null");
        return (String) value;
    }

    /**
     * Parses the stored request text afresh on each call, so each caller gets its own JSONObject,
     * and edits to it, like the merge in getPerfectedActivity, do not reach the stored value.
     */
    public static JSONObject getActivityRequest(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_ACTIVITY_REQUEST);
        Assert.notNull(value, "[DEVICE_CHAIN]:activityRequest is null");
        JSONObject req = JSONObject.parseObject(value.toString());
        return req;
    }

    /**
     * Same per-call parsing for the stored response, which getPerfectedActivity serialises back
     * into the activity.
     */
    public static JSONObject getActivityResponse(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_ACTIVITY_RESPONSE);
        Assert.notNull(value, "[DEVICE_CHAIN]:activityResponse is null");
        JSONObject res = JSONObject.parseObject(value.toString());
        return res;
    }

    /**
     * Required and cast to String, like the uid.
     */
    public static String getActivityCmdSeq(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_CMD_SEQ);
        Assert.notNull(value, "[DEVICE_CHAIN]:cmdSeq is null");
        return (String) value;
    }

    /**
     * Parses the robots parameter as a JSON array of strings; for example, the text ["A1","A2"]
     * gives a list of A1 and A2. A missing value gives an empty mutable list instead of an
     * exception.
     */
    public static List<String> getActivityRobots(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_ROBOTS);
        return ObjectUtil.isNotNull(value) ? JSONObject.parseArray(value.toString(), String.class) : new ArrayList<>();
    }

    /**
     * Required; any stored type is accepted and returned as its toString() text.
     */
    public static String getTaskId(RattletrapDeviceChain deviceChain) {
        Object value = deviceChain.getInputParamMap().get(KEY_TASK_ID);
        Assert.notNull(value, "[DEVICE_CHAIN]:taskId is nonexistent");
        return value.toString();
    }

    /**
     * Required and parsed with Integer.valueOf from its text, so "5" and 5 both give 5.
     */
    public static Integer getCarrierType(RattletrapDeviceChain deviceChain) throws Exception {
        Object value = deviceChain.getInputParamMap().get(KEY_CARRIER_TYPE);
        Assert.notNull(value, "[DEVICE_CHAIN]:carrierType is nonexistent");
        return Integer.valueOf(value.toString());
    }

    /**
     * Builds the COMPLETED callback for the chain's task. The agv number is robot_name when it is
     * not empty and the chain's device name otherwise. Task id, service id, command sequence and
     * task detail are all required and asserted. For a scan-tray-code request, the tray id from
     * "checkDeviceScanTrayCodeActivityCompletionCmp" becomes the container number, so that
     * component must have stored it earlier in the same chain.
     */
    public static RattletrapTaskCallbackPaladin createTaskCallbackPaladin(RattletrapDeviceChain deviceChain) throws Exception {
        RattletrapTaskCallbackPaladin taskCallbackPaladin = new RattletrapTaskCallbackPaladin();
        taskCallbackPaladin.setTaskId(getTaskId(deviceChain));
        String robotName = (String) deviceChain.getInputParamMap().get(KEY_ROBOT_NAME);
        taskCallbackPaladin.setAgvNo(StringUtil.isNotEmpty(robotName) ? robotName : deviceChain.getDeviceName());
        taskCallbackPaladin.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
        TaskLotharDetailDto taskLotharDetailDto = getTaskLotharDetailDto(deviceChain);
        Assert.notNull(taskLotharDetailDto, "taskDetailDto is nonexistent");
        taskCallbackPaladin.setIndex(taskLotharDetailDto.getIdx());
        taskCallbackPaladin.setTaskDetailId(taskLotharDetailDto.getTaskDetailId());
        taskCallbackPaladin.setServiceId(String.valueOf(RattletrapLiteFlowHelper.getTuskServiceId(deviceChain)));
        taskCallbackPaladin.setCmdSeq(RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain));

        JSONObject activityRequest = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        // Requires the request to contain a cmd object; the comparison is written constant-first,
        // so a missing or null type simply skips the tray lookup.
        if (DeviceActionEnum.SCAN_TRAY_CODE.getAction().equals(activityRequest.getJSONObject("cmd").getString("type"))) {
            Object trayId = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain,
                    "checkDeviceScanTrayCodeActivityCompletionCmp", KEY_TRAY_ID);
            Assert.notNull(trayId, "deviceName={} cmdSeq={} trayId is nonexistent",
                    deviceChain.getDeviceName(), RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain));
            // The tray id must be stored as a String; any other type throws ClassCastException
            // here.
            taskCallbackPaladin.setContainerNo((String) trayId);
        }
        return taskCallbackPaladin;
    }

    /**
     * Reads the task_callback JSON object stored by a component, through the shared single-object
     * getter.
     */
    public static JSONObject getTaskCallback(String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap)
            throws Exception {
        return getJsonObject(chainId, cmpName, tuskCmpStepMap, KEY_TASK_CALLBACK);
    }

    /**
     * Reads the device_group JSON object, with the same existence check and JSONObject cast as the
     * other single-object getters.
     */
    public static JSONObject getDeviceGroup(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_DEVICE_GROUP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's device_group is nonexistent",
                    chainId, cmpName);
            throw new Exception(msg);
        }
        return (JSONObject) outputParamsMap.get(KEY_DEVICE_GROUP);
    }

    /**
     * True only when a command status exists, its cmd_seq equals the activity's cmd_seq, and its
     * "sts" field equals the COMPLETED status. Example: a status with cmd_seq "7" and a COMPLETED
     * sts gives true for an activity with cmd_seq "7", while cmd_seq "8" or any other sts gives
     * false. A null or empty status gives false, and a non-empty value must be a JSONObject.
     */
    public static boolean isActivityCompleted(Object deviceCmdStsValue, JSONObject deviceActivity) {
        if (ObjectUtil.isEmpty(deviceCmdStsValue)) {
            return false;
        }

        JSONObject deviceCmdSts = (JSONObject) deviceCmdStsValue;
        // Matching by command sequence stops a completed status left by another command from
        // counting for this activity.
        if (!deviceCmdSts.getString(KEY_CMD_SEQ).equals(deviceActivity.getString(KEY_CMD_SEQ))) {
            return false;
        }

        if (!TaskStatusLegoEnum.COMPLETED.getStatus().equals(deviceCmdSts.getString("sts"))) {
            return false;
        }

        return true;
    }


    /**
     * Activities keyed first by an outer String and then by an inner String, read from
     * device_type_and_activity_map; only the outer Map type is checked at run time.
     */
    public static Map<String, Map<String, RattletrapDeviceActivity>> getDeviceTypeAndActivityMap(
            String chainId, String cmpId, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpId, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_DEVICE_TYPE_AND_ACTIVITY_MAP)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s output_params's %s is nonexistent",
                    chainId, cmpId, KEY_DEVICE_TYPE_AND_ACTIVITY_MAP);
            throw new Exception(msg);
        }
        Map<String, Map<String, RattletrapDeviceActivity>> res
                = (Map<String, Map<String, RattletrapDeviceActivity>>) outputParamsMap.get(KEY_DEVICE_TYPE_AND_ACTIVITY_MAP);
        return res;
    }

    /**
     * Returns the device list a component stored under exclusion_devices. The cast is unchecked,
     * so an element that is not a String fails only when it is read as one.
     */
    public static List<String> getExclusionDevices(
            String chainId, String cmpName, Map<String, Map<String, Object>> tuskCmpStepMap) throws Exception {
        Map<String, Object> outputParamsMap = getOutputParams(chainId, cmpName, tuskCmpStepMap);
        if (!outputParamsMap.containsKey(KEY_EXCLUSION_DEVICES)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s cmp=%s exclusion_devices's %s is nonexistent",
                    chainId, cmpName, KEY_EXCLUSION_DEVICES);
            throw new Exception(msg);
        }
        List<String> exclusionDevices = (List<String>) outputParamsMap.get(KEY_EXCLUSION_DEVICES);
        return exclusionDevices;
    }
}
