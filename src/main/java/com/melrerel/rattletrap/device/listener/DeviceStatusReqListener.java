/*
 * Keeps an in-memory cache of the latest status report for each device and produces those reports
 * from raw device feedback. Reports reach the cache through doStatus, for JSON already in status
 * shape, or doDeviceStatus, which checks a configured expression against text, bytes, registers or
 * chars and parses a status object. Both end in update, which writes one shared JSONObject into a
 * global map and, for robot and charging types whose floor resolves to a tusk-service id, into
 * that service's map as well. Offline detection compares heartbeat times with the configured
 * timeout and flips the flag on those same cached objects. Lookups and deletes rebuild keys
 * through getRealKey4RobotAndCharge, so a status is only found with the device type it was stored
 * under.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.sun.istack.NotNull;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.event.Publisher;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.liteflow.controller.impl.RattletrapLiteFlowServiceImpl;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.config.DeviceTriggerConfigHelper;
import com.melrerel.rattletrap.core.DeviceRecordHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.event.StateReportListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 处理 DeviceStatus 数据
 */
@Slf4j
@Component
public class DeviceStatusReqListener implements MessageListener {
    /**
     * Injected collaborators: record settings for timeliness checks and log filtering, host
     * lookup, trigger-chain execution, and the listener registered in init.
     */
    @Autowired
    private DeviceRecordHelper deviceRecordHelper;
    @Autowired
    private DeviceRegReqListener deviceRegReqListener;
    @Autowired
    private RattletrapLiteFlowServiceImpl rattletrapLiteFlowService;
    @Autowired
    private StateReportListener stateReportListener;


    public static final String DEVICE_STATUS = "deviceStatus";
    /**
     * Global status cache keyed by getRealKey4RobotAndCharge(type) plus device name, for example
     * "ROBOT:T:7" for robot type T and device 7, or "X:7" for another type X. Values are the same
     * objects placed in the per-service map, so a change to one shows in the other.
     */
    private static final ConcurrentHashMap<String, JSONObject> DEVICE_STATUS_MAP = new ConcurrentHashMap<>(1000);

    /**
     * 根据 tuskServiceId 存放设备状态
     */
    public static final ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> TUSK_SERVICE_DEVICE_STATUS_MAP = new ConcurrentHashMap<>(10);

    /**
     * Last command time in milliseconds per host. It is a plain HashMap, so every access in this
     * class goes through the synchronized block in waitDeviceNameDoCmd.
     */
    public static final Map<String, Long> HOST_AND_CMD_SEND_TIME = new HashMap<>();

    public static final Float DEVICE_V45_VERSION = 4.5f;
    /**
     * Offline threshold in seconds, read by deviceOffline. It is static but filled by the Spring
     * setter below, so it stays null until this bean has been created.
     */
    public static Integer timeout;

    /**
     * Key prefixes that group robot and charging statuses; getList treats these two words as whole
     * categories instead of single device types.
     */
    public static final String ROBOT_KEY = "ROBOT";
    public static final String CHARGE_KEY = "CHARGE";

    /**
     * Runs after field injection, so stateReportListener is already set when it is registered with
     * the event publisher.
     */
    @PostConstruct
    public void init() {
        Publisher.addListener(stateReportListener);
    }

    /**
     * Incoming dev_type values that are swapped for another type name before caching. Map.of
     * rejects null lookups, so callers must pass a non-null type.
     */
    public static final Map<String, String> SENSITIVE_WORD_MAP = Map.of(
            DeviceTypeEnum.AGV.getValue(), DeviceTypeEnum.APR.getValue(),
            DeviceTypeEnum.CHG.getValue(), DeviceTypeEnum.CSE.getValue(),
            DeviceTypeEnum.CHG_F.getValue(), DeviceTypeEnum.CSF.getValue(),
            DeviceTypeEnum.CHG_C.getValue(), DeviceTypeEnum.CSC.getValue()
    );

    /**
     * Spring calls this setter with the property value, default 10, and it writes the static field
     * so static helpers such as deviceOffline can read it.
     */
    @Value("${rattletrap.device.offline.timeout:10}")
    public void setTimeout(Integer timeout) {
        DeviceStatusReqListener.timeout = timeout;
    }

    public static JSONObject getValueFromStatus(JSONObject reqJson,
                                                JSONObject status) {
        Map<String, Object> map = reqJson.getInnerMap();
        JSONObject parseObj = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                parseObj = getParseObj(parseObj, entry);
            } else if (entry.getValue() instanceof JSONObject) {
                getValueFromStatus((JSONObject) entry.getValue(), status);
            }
        }
        if (null == parseObj) {
            return reqJson;
        }
        // Json解析
        parseObj = JsonParseUtil.parse(parseObj, status);
        // Merging only after the loop keeps reqJson unchanged while its entries are being
        // iterated.
        Map<String, Object> parseMap = parseObj.getInnerMap();
        reqJson.putAll(parseMap);
        return reqJson;
    }

    /**
     * Adds the entry to parseObj only when its string value starts with "@", creating the object
     * lazily so that null still means nothing needs parsing.
     */
    private static JSONObject getParseObj(JSONObject parseObj,
                                          Map.Entry<String, Object> entry) {
        if (!((String) entry.getValue()).startsWith("@")) {
            return parseObj;
        }
        if (null == parseObj) {
            parseObj = new JSONObject();
        }
        parseObj.put(entry.getKey(), entry.getValue());
        return parseObj;
    }

    /**
     * Searches the listed types, or "other" when the list is empty, for the first status marked
     * offline whose name matches. The JSON round trip returns a copy, so changes to the result do
     * not reach the cache; null means none matched.
     */
    public static JSONObject getOfflineDeviceStatus(String deviceName,
                                                    List<String> deviceTypeList) {
        if (CollectionUtil.isEmpty(deviceTypeList)) {
            deviceTypeList.add("other");
        }
        JSONObject deviceStatus = null;
        List<JSONObject> list = getList(deviceTypeList.toArray(new String[0]));
        for (Object obj : list) {
            JSONObject status = JSON.parseObject(JSON.toJSONString(obj));
            if (status.getBoolean("offline")
                    && status.getString("deviceName").equals(deviceName)) {
                deviceStatus = status;
                break;
            }
        }
        return deviceStatus;
    }

    /**
     * Tries each AGV type in list order and returns the first cached status for this number, or
     * null if none exists.
     */
    public static JSONObject getByAgvNo(String agvNo) {
        for (String deviceType : DeviceTypeEnum.AGV_DEVICE_LIST) {
            JSONObject agvStatus = getOne(agvNo, deviceType);
            if (null != agvStatus) {
                return agvStatus;
            }
        }
        return null;
    }

    /**
     * 根据设备类型获取设备状态列表
     *
     * @param deviceTypes 设备类型（固定词 / AGV 类型 / 充电桩 类型）
     * @return 设备状态列表
     */
    public static List<JSONObject> getList(String... deviceTypes) {
        // ROBOT and CHARGE match by key prefix, so they return every robot or charging status; any
        // other word must equal a status's deviceType field. A status can appear twice if both
        // forms are passed.
        List<JSONObject> deviceStatus = new ArrayList<>();
        for (String deviceType : deviceTypes) {
            if (List.of(ROBOT_KEY, CHARGE_KEY).contains(deviceType)) {
                for (Map.Entry<String, JSONObject> entry : DEVICE_STATUS_MAP.entrySet()) {
                    if (entry.getKey().startsWith(deviceType)) {
                        deviceStatus.add(entry.getValue());
                    }
                }
            } else {
                deviceStatus.addAll(DEVICE_STATUS_MAP.values().stream()
                        .filter(jsonObject -> deviceType.equals(jsonObject.getString("deviceType")))
                        .collect(Collectors.toList()));
            }
        }
        return deviceStatus;
    }

    /**
     * 获取设备状态 Map
     */
    public static Map<String, JSONObject> getMap() {
        // Returns the live cache itself, so callers' writes change the shared state.
        return DEVICE_STATUS_MAP;
    }

    /**
     * 根据设备类型获取设备状态 Map
     *
     * @param deviceTypes 设备类型（固定词 / AGV 类型 / 充电桩 类型）
     * @return 设备状态 key value
     */
    public static Map<String, JSONObject> getMap(String... deviceTypes) {
        // Builds a new map keyed by plain deviceName. Collectors.toMap throws
        // IllegalStateException if two matching statuses share a name, as can happen across
        // different types.
        return DEVICE_STATUS_MAP.values().stream()
                .filter(jsonObject -> Arrays.asList(deviceTypes).contains(jsonObject.getString("deviceType")))
                .collect(Collectors.toMap(jsonObject -> jsonObject.getString("deviceName"), jsonObject -> jsonObject));
    }

    @Override
    public void onMessage(Message message) {
        // The body is decoded with the platform default charset and only logged; queue messages do
        // not change the cache here.
        String msg = new String(message.getBody());
        log.info("onMessage: msg={}", msg);

    }

    /**
     * 获取单个设备状态
     *
     * @param deviceName 设备名
     * @return 设备状态
     */
    public static JSONObject getOne(@NotNull String deviceName, String deviceType) {
        // deviceType must be the one used when the status was stored, because it forms part of the
        // key.
        String key = getRealKey4RobotAndCharge(deviceType) + deviceName;
        return DEVICE_STATUS_MAP.get(key);
    }

    public static boolean hasStatus(@NotNull String deviceName, String deviceType) {
        String key = getRealKey4RobotAndCharge(deviceType) + deviceName;
        return DEVICE_STATUS_MAP.containsKey(key);
    }

    /**
     * Returns true when the floor maps to no tusk-service id, false when that service has no map
     * yet, and otherwise whether the service map holds the device.
     */
    public static boolean hasStatusByTuskServiceId(@NotNull String deviceName, String deviceType, Integer mapZ) {
        String key = getRealKey4RobotAndCharge(deviceType) + deviceName;
        Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(mapZ);
        if (null == tuskServiceId) {
            return true;
        }
        if (null == TUSK_SERVICE_DEVICE_STATUS_MAP.get(tuskServiceId)) {
            return false;
        }
        return TUSK_SERVICE_DEVICE_STATUS_MAP.get(tuskServiceId).containsKey(key);
    }

    /**
     * 更新设备状态
     *
     * @param jsonObject 设备状态
     */
    public static void update(JSONObject jsonObject) {
        // For robot and charging types the floor comes from the status "z" or, failing that, the
        // device config, and is written back before the per-service copy is made. The same object
        // then goes into the global map, so both caches share it.
        String deviceType = jsonObject.getString("deviceType");
        if (StringUtil.isEmpty(deviceType)) {
            jsonObject.put("deviceType", "other");
        }
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)
                || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            Integer mapZ = getMapZ(jsonObject);
            jsonObject.put("z", mapZ);
            updateDeviceStatus4TuskServiceId(jsonObject);
        }
        String key = getRealKey4RobotAndCharge(deviceType) + jsonObject.getString("deviceName");
        DEVICE_STATUS_MAP.put(key, jsonObject);
        LogUtil.debug(jsonObject.getString("deviceName"),
                "deviceInfo=REPORT_STATE {}", jsonObject);
    }

    /**
     * 更新设备状态信息
     *
     * @param deviceStatus 设备状态
     */
    public static void updateDeviceStatus4TuskServiceId(JSONObject deviceStatus) {
        // Leaves the per-service cache untouched when no floor is known or the floor belongs to no
        // tusk-service.
        Integer mapZ = deviceStatus.getInteger("z");
        if (null == mapZ) {
            return;
        }
        Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(mapZ);
        if (null == tuskServiceId) {
            return;
        }
        DeviceStatusReqListener.updateDeviceStatusByTuskServiceId(deviceStatus, tuskServiceId);
    }

    /**
     * Collects every per-service status with this name; a device cached under several services, or
     * under several types, yields several entries. An empty list means none were found.
     */
    public static List<JSONObject> getDeviceStatusListFromTuskService(String deviceName) {
        List<JSONObject> list = new ArrayList<>();
        // 根据 tusk-service id 获取设备状态
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> tuskServiceIdAndDeviceStatusMap =
                DeviceStatusReqListener.getDeviceStatusMapByTuskServiceId();
        for (Map.Entry<Integer, ConcurrentHashMap<String, JSONObject>> entry : tuskServiceIdAndDeviceStatusMap.entrySet()) {
            Map<String, JSONObject> deviceStatusMap = entry.getValue();
            for (Map.Entry<String, JSONObject> deviceStatusEntry : deviceStatusMap.entrySet()) {
                JSONObject deviceStatus = deviceStatusEntry.getValue();
                if (deviceStatus.getString("deviceName").equals(deviceName)) {
                    list.add(deviceStatus);
                }
            }
        }
        return list;
    }

    /**
     * Filters the per-service statuses to those flagged offline; getBoolean returns a Boolean that
     * is unboxed here.
     */
    public static List<JSONObject> getOfflineDeviceStatusListFromTuskService(String deviceName) {
        List<JSONObject> list = new ArrayList<>();
        List<JSONObject> deviceStatusList = DeviceStatusReqListener.getDeviceStatusListFromTuskService(deviceName);
        for (JSONObject deviceStatus : deviceStatusList) {
            if (deviceStatus.getBoolean("offline")) {
                list.add(deviceStatus);
            }
        }
        return list;
    }

    /**
     * Returns the live nested map, so callers share and can change it.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> getDeviceStatusMapByTuskServiceId() {
        return TUSK_SERVICE_DEVICE_STATUS_MAP;
    }

    /**
     * The id arrives as text and is parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException; an unknown id returns null.
     */
    public static Map<String, JSONObject> getDeviceStatusMapByTuskServiceId(String tuskServiceId) {
        return TUSK_SERVICE_DEVICE_STATUS_MAP.get(Integer.valueOf(tuskServiceId));
    }

    /**
     * Walks every heartbeat per service, finds the matching cached status under the same key
     * scheme, and marks it offline when the heartbeat is older than the timeout. Because the flag
     * is set on the shared object, the global cache sees it at once. The result groups those
     * statuses by service under "deviceType:deviceName" keys; services with no offline device are
     * absent.
     */
    public static Map<Integer, Map<String, JSONObject>> getTuskServiceIdAndOfflineDeviceStatusMap() {
        Map<Integer, Map<String, JSONObject>> tuskServiceIdAndOfflineDeviceStatusMap = new HashMap<>();
        // 根据 tusk-service id 获取设备状态
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> tuskServiceIdAndDeviceStatusMap =
                DeviceStatusReqListener.getDeviceStatusMapByTuskServiceId();
        // 1. 遍历设备心跳（获取全部设备心跳）
        HashMap<Integer, HashMap<String, JSONObject>> tuskServiceIdAndDeviceHbMap = DeviceHbReqListener.getTuskServiceDeviceHbMap();
        for (Map.Entry<Integer, HashMap<String, JSONObject>> entry : tuskServiceIdAndDeviceHbMap.entrySet()) {
            // 2. 根据 tusk-service id 和设备名获取设备状态
            Integer tuskServiceId = entry.getKey();
            Map<String, JSONObject> deviceHbMap = entry.getValue();
            for (Map.Entry<String, JSONObject> deviceHbEntry : deviceHbMap.entrySet()) {
                String deviceName = deviceHbEntry.getValue().getString("deviceName");
                String deviceType = deviceHbEntry.getValue().getString("deviceType");
                JSONObject deviceHb = deviceHbEntry.getValue();
                Map<String, JSONObject> deviceStatusMap = tuskServiceIdAndDeviceStatusMap.get(tuskServiceId);
                String key = getRealKey4RobotAndCharge(deviceType) + deviceName;
                if (CollectionUtil.isEmpty(deviceStatusMap)) {
                    continue;
                }
                JSONObject deviceStatus = deviceStatusMap.get(key);
                if (null == deviceStatus) {
                    continue;
                }
                // 3. 根据心跳时间判断设备是否离线
                if (deviceOffline(deviceHb)) {
                    // 4. 更新设备状态
                    deviceStatus.put("offline", true);
                    // A service's inner map is created the first time one of its devices is found
                    // offline and reused after that.
                    Map<String, JSONObject> offlineDeviceStatusMap = tuskServiceIdAndOfflineDeviceStatusMap.get(tuskServiceId);
                    if (CollectionUtil.isEmpty(offlineDeviceStatusMap)) {
                        offlineDeviceStatusMap = new HashMap<>(10);
                    }
                    offlineDeviceStatusMap.put(deviceType + ":" + deviceName, deviceStatus);
                    tuskServiceIdAndOfflineDeviceStatusMap.put(tuskServiceId, offlineDeviceStatusMap);
                }
            }
        }
        return tuskServiceIdAndOfflineDeviceStatusMap;
    }


    /**
     * The device counts as offline only when whole elapsed seconds exceed timeout. With timeout
     * 10, a time 12 seconds ago gives 12 > 10, offline; 10.9 seconds truncates to 10 and stays
     * online.
     */
    public static boolean deviceOffline(JSONObject deviceInfo) {
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(DateUtil.localDateTime(deviceInfo.getLong("time")), now);
        return duration.toSeconds() > timeout;
    }

    /**
     * 更新离线设备状态到缓存中
     *
     * @param tuskServiceIdAndOfflineDeviceStatusMap key: tuskServiceId, value: 离线设备状态（deviceType:deviceName -> deviceStatus）
     */
    public static void updateOfflineDeviceStatus(Map<Integer, Map<String, JSONObject>> tuskServiceIdAndOfflineDeviceStatusMap) {
        // Writes each offline status into the per-service cache under the key it was given,
        // creating a service's map on first use; services with an empty map are skipped.
        for (Map.Entry<Integer, Map<String, JSONObject>> entry : tuskServiceIdAndOfflineDeviceStatusMap.entrySet()) {
            Integer tuskServiceId = entry.getKey();
            Map<String, JSONObject> offlineDeviceStatusMap = entry.getValue();
            if (CollectionUtil.isEmpty(offlineDeviceStatusMap)) {
                continue;
            }
            for (Map.Entry<String, JSONObject> offlineDeviceStatusEntry : offlineDeviceStatusMap.entrySet()) {
                TUSK_SERVICE_DEVICE_STATUS_MAP
                        .computeIfAbsent(tuskServiceId, k -> new ConcurrentHashMap<>(10))
                        .put(offlineDeviceStatusEntry.getKey(), offlineDeviceStatusEntry.getValue());
                String deviceName = offlineDeviceStatusEntry.getValue().getString("deviceName");
                String deviceType = offlineDeviceStatusEntry.getValue().getString("deviceType");
                LogUtil.trace(deviceName, "[DEVICE_STATUS][UPDATE]: tuskServiceId={} " +
                        "deviceName={} deviceType={} offline", tuskServiceId, deviceName, deviceType);
            }
        }
    }

    /**
     * Turns a raw report into a cached status: it derives name and type, resolves host, floor and
     * map, stamps the receive time, clears offline, stores the result, then informs the flow
     * helper. Any exception is logged and swallowed, so one bad message does not reach the caller.
     */
    public void doStatus(JSONObject srcJson, String protocol) {
        try {
            Instant start = Instant.now();
            srcJson.put("protocol", protocol);
            String deviceType = getDeviceType(srcJson);
            // String.valueOf turns a missing id into the text "null", and that becomes the device
            // name.
            String deviceName = String.valueOf(srcJson.get("id"));
            srcJson.put("deviceName", deviceName);
            srcJson.put("deviceType", deviceType);
            // 校验消息时效性
            deviceRecordHelper.validateMessageTimeliness(srcJson, "[ACCEPT][DEVICE_STATUS]");

            srcJson.put("id", deviceName);
            String ip = deviceRegReqListener.getHost(srcJson.getString("deviceName"),
                    srcJson.getString("dev_type"));
            srcJson.put("ip", ip);
            // The floor comes from the report's z or from the device config; mapId, when missing,
            // is then derived from that floor.
            Integer mapZ = getMapZ(srcJson);
            // 根据楼宇层唯一确定mapid
            Integer mapId = srcJson.getInteger("mapId");
            if (null == mapId) {
                mapId = PaladinHelper.getMapId(mapZ);
            }
            srcJson.put("z", mapZ);
            srcJson.put("mapId", mapId);
            // The time is stamped here, so offline checks measure from when this service received
            // the report, not from any time inside it.
            srcJson.put("time", DateUtil.currentMilli());
            srcJson.put("offline", false);
            update(srcJson);
            // A recorded device name of "*" logs every report; otherwise only the one matching
            // device is logged.
            if ("*".equals(deviceRecordHelper.getDeviceName())) {
                LogUtil.debug(srcJson.getString("deviceName"),
                        "deviceInfo=REPORT_STATE {}", srcJson);
            } else if (srcJson.getString("deviceName").equals(deviceRecordHelper.getDeviceName())) {
                LogUtil.debug(srcJson.getString("deviceName"),
                        "[DEVICE_STATUS][UPDATE]: deviceName={} deviceType={} {}",
                        srcJson.get("deviceName"), deviceType, srcJson);
            }
            RattletrapLiteFlowHelper.updateFutureObj(deviceType, deviceName, "device_status", srcJson);
            Instant end = Instant.now();
            long timeCost = Duration.between(start, end).toMillis();
            // Only processing that takes longer than 200 ms is logged, as a warning.
            if (timeCost > 200) {
                log.warn("doStatus time_cost={}", Duration.between(start, end).toMillis());
            }
        } catch (Exception e) {
            LoggerUtil.logError("doStatus", e);
        }
    }

    /**
     * 解析出设备类型
     *
     * @param srcJson srcJson
     * @return 设备类型
     */
    public static String getDeviceType(JSONObject srcJson) {
        // The raw dev_type is passed through the substitution map, so the cached type may differ
        // from what the device sent.
        String deviceType = srcJson.getString("dev_type");
        return replaceSensitiveWord(deviceType);
    }

    /**
     * 根据设备状态或设备配置获取楼宇层
     */
    public static Integer getMapZ(JSONObject deviceStatus) {
        // A z already in the status wins; the config lookup is used only when z is absent.
        Integer mapZ = deviceStatus.getInteger("z");
        if (null == mapZ) {
            String deviceType = deviceStatus.getString("deviceType");
            mapZ = DeviceConfigHelper.getMapZ(deviceStatus.getString("deviceName"), deviceType);
        }
        return mapZ;
    }

    /**
     * 设备状态数据类型转换
     *
     * @param config DeviceConfig
     * @param msg    设备反馈
     * @return resJson
     */
    public JSONObject doDeviceStatus(DeviceConfig config, Object msg) throws Exception {
        // The config's statusParse JSON holds "parse", a set of match conditions, and "status",
        // the parse template; OrderedField keeps the conditions in their written order.
        JSONObject statusParseJson = JSON.parseObject(config.getStatusParse(), Feature.OrderedField);
        JSONObject parseJson = (JSONObject) statusParseJson.get("parse");
        JSONObject statusJson = (JSONObject) statusParseJson.get("status");

        Map<String, Object> env = new HashMap<>();
        //校验设备状态数据
        StringBuilder expression = new StringBuilder("true");
        JSONObject resJson = null;
        if (msg instanceof String) {
            // Text input is rejected when no conditions are configured, and this method then
            // returns null.
            if (null == parseJson || parseJson.isEmpty()) {
                return null;
            }
            JSONObject srcJson = JSON.parseObject((String) msg);
            for (Map.Entry<String, Object> entry : parseJson.entrySet()) {
                String value = (String) entry.getValue();
                // A "*" value means the field is not checked; other entries append key and value,
                // for example "type" and "==1" giving "true&&type==1", with the field's value from
                // the message bound in env.
                if ("*".equals(value)) {
                    continue;
                }
                expression.append("&&").append(entry.getKey()).append(entry.getValue());
                env.put(entry.getKey(), srcJson.get(entry.getKey()));
            }
            // The true flag makes Aviator cache the compiled expression, so the same condition
            // text is not compiled again for later messages.
            Expression compiledExp = AviatorEvaluator.compile(expression.toString(), true);
            if ((boolean) compiledExp.execute(env)) {
                // Json解析
                resJson = JsonParseUtil.parse(statusJson, srcJson);
            }
        } else if (msg instanceof byte[]) {
            byte[] status = (byte[]) msg;
            // Bytes are widened to unsigned ints so hex literals above 0x7F compare as expected: a
            // signed byte read as -86 becomes 170.
            int[] bytes = new int[status.length];
            for (int i = 0; i < status.length; i++) {
                bytes[i] = Byte.toUnsignedInt(status[i]);
            }
            env.put("bytes", bytes);
            for (Map.Entry<String, Object> entry : parseJson.entrySet()) {
                String value = (String) entry.getValue();
                int res;
                // For a hex condition the text after "0x" is parsed as base 16 and the text before
                // it is kept as the operator. Example: key "bytes[0]" with "==0xAA" appends
                // "&&bytes[0]==170".
                if (value.contains("0x")) {
                    res = Integer.parseInt(value.split("0x")[1], 16);
                } else {
                    res = Integer.parseInt(value);
                }
                expression.append("&&").append(entry.getKey())
                        .append(value.split("0x")[0]).append(res);
            }
            Expression compiledExp = AviatorEvaluator.compile(expression.toString(), true);
            if ((boolean) compiledExp.execute(env)) {
                // Json解析
                resJson = JsonParseUtil.parse(statusJson, env);
            }
        } else if (msg instanceof int[]) {
            // Register input has no conditions; the array is parsed straight into a status.
            int[] registers = (int[]) msg;
            env.put("registers", registers);
            resJson = JsonParseUtil.parse(statusJson, env);
        } else if (msg instanceof char[]) {
            char[] status = (char[]) msg;
            env.put("char", status);
            for (Map.Entry<String, Object> entry : parseJson.entrySet()) {
                String value = (String) entry.getValue();
                // Char conditions are appended as written and evaluated against the array bound as
                // "char".
                expression.append("&&").append(entry.getKey()).append(value);
            }
            Expression compiledExp = AviatorEvaluator.compile(expression.toString(), true);
            if ((boolean) compiledExp.execute(env)) {
                // Json解析
                resJson = JsonParseUtil.parse(statusJson, env);
            }
        }
        // A null result means the conditions failed or the input type was not handled; nothing is
        // cached then.
        if (null != resJson) {
            resJson.put("time", DateUtil.currentMilli());
            resJson.put("deviceName", config.getDeviceName());
            if (StringUtil.isNotEmpty(config.getType())) {
                resJson.put("deviceType", config.getType());
            }
            resJson.put("offline", false);
            // The flow helper and the trigger chain receive resJson before mapId is added and
            // before it is cached.
            RattletrapLiteFlowHelper.updateFutureObj(config.getType(),
                    config.getDeviceName(), "device_status", resJson);
            // 任务事件
            doDeviceTriggerChain(config, resJson);
            resJson.put("mapId", config.getMapId());
            update(resJson);
            if ("*".equals(deviceRecordHelper.getDeviceName())) {
                LogUtil.debug(resJson.getString("deviceName"),
                        "[DEVICE_STATUS][UPDATE]: deviceName={} deviceType={} {}",
                        resJson.get("deviceName"), config.getType(), resJson);
            } else if (resJson.getString("deviceName").equals(deviceRecordHelper.getDeviceName())) {
                LogUtil.debug(resJson.getString("deviceName"),
                        "[DEVICE_STATUS][UPDATE]: deviceName={} deviceType={} {}",
                        resJson.get("deviceName"), config.getType(), resJson);
            }
        }
        return resJson;
    }

    /**
     * Stamps an already parsed status and caches it, without the parse, trigger or flow-helper
     * steps, logging every update at info level.
     */
    public void updateDeviceStatus(DeviceConfig config, JSONObject resJson) {
        resJson.put("time", DateUtil.currentMilli());
        resJson.put("deviceName", config.getDeviceName());
        if (StringUtil.isNotEmpty(config.getType())) {
            resJson.put("deviceType", config.getType());
        }
        resJson.put("mapId", config.getMapId());
        resJson.put("offline", false);

        update(resJson);
        log.info("[DEVICE_STATUS][UPDATE]: deviceName={} deviceType={} {}",
                resJson.get("deviceName"), config.getType(), resJson);
    }

    /**
     * Runs the trigger chain once for each trigger configured for this device. Each trigger is
     * converted to DeviceTrigger through a JSON round trip, and an exception in one is logged so
     * the rest still run.
     */
    private void doDeviceTriggerChain(DeviceConfig config, JSONObject resJson) throws Exception {
        List list = DeviceTriggerConfigHelper.getList(config.getType(), config.getDeviceName());
        for (Object o : list) {
            try {
                DeviceTrigger deviceTrigger =
                        JSONObject.parseObject(JSONObject.toJSONString(o), DeviceTrigger.class);
                RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
                deviceChain.getInputParamMap().put("device_trigger", deviceTrigger);
                deviceChain.getInputParamMap().put("device_status", resJson);
                deviceChain.setChainId("doDeviceTriggerChainLoader");
                deviceChain.setDeviceType(config.getType());
                deviceChain.setDeviceName(config.getDeviceName());
                List<JSONObject> res = rattletrapLiteFlowService.executeDeviceTrigger(deviceChain);
                LogUtil.debug(deviceChain.getDeviceName(), "[DEVICE_CHAIN]: deviceName={} " +
                        "deviceType={} trigger={} res={}", deviceChain.getDeviceName(),
                        deviceChain.getDeviceType(), deviceTrigger, JSON.toJSONString(res));
            } catch (Exception e) {
                LoggerUtil.logError("doDeviceTriggerChain", e);
            }
        }
    }

    /**
     * 删除设备状态
     *
     * @param deviceName 设备名
     */
    public void delete(String deviceName, String deviceType) {
        // Removes the status from the global cache only; per-service copies stay.
        DEVICE_STATUS_MAP.remove(getRealKey4RobotAndCharge(deviceType) + deviceName);
    }

    /**
     * Removes from one service's map only; the global cache is not touched.
     */
    public void deleteByServiceId(String deviceName, String deviceType, Integer tuskServiceId) {
        String key = getRealKey4RobotAndCharge(deviceType) + deviceName;
        if (null != TUSK_SERVICE_DEVICE_STATUS_MAP.get(tuskServiceId)) {
            TUSK_SERVICE_DEVICE_STATUS_MAP.get(tuskServiceId).remove(key);
        }
    }

    /**
     * 删除所有设备状态
     */
    public void deleteAll() {
        // Clears both caches, unlike the single-service variants.
        DEVICE_STATUS_MAP.clear();
        TUSK_SERVICE_DEVICE_STATUS_MAP.clear();
    }

    /**
     * Drops the whole map for one service; other services and the global cache keep their entries.
     */
    public void deleteAllByServiceId(Integer tuskServiceId) {
        TUSK_SERVICE_DEVICE_STATUS_MAP.remove(tuskServiceId);
    }

    /**
     * Returns the replacement when the type is a key of the substitution map, else the type
     * unchanged.
     */
    public static String replaceSensitiveWord(String deviceType) {
        if (SENSITIVE_WORD_MAP.containsKey(deviceType)) {
            return SENSITIVE_WORD_MAP.get(deviceType);
        } else {
            return deviceType;
        }
    }

    /**
     * Gives robot and charging types a shared prefix, so getList can select them by startsWith.
     * Example: AGV type T yields "ROBOT:T:", a charging type C yields "CHARGE:C:", and type X
     * yields "X:".
     */
    public static String getRealKey4RobotAndCharge(String deviceType) {
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            return ROBOT_KEY + ":" + deviceType + ":";
        } else if (DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            return CHARGE_KEY + ":" + deviceType + ":";
        }
        return deviceType + ":";
    }

    /**
     * Tags the status with its service id as text, then stores that same object in the service's
     * map, creating the map on first use.
     */
    public static void updateDeviceStatusByTuskServiceId(JSONObject deviceStatus, Integer tuskServiceId) {
        deviceStatus.put("tuskServiceId", tuskServiceId.toString());
        String key = DeviceStatusReqListener.getRealKey4RobotAndCharge(deviceStatus.getString("deviceType"))
                + deviceStatus.getString("deviceName");
        // 更新指定 tusk-service id 的设备状态
        TUSK_SERVICE_DEVICE_STATUS_MAP
                .computeIfAbsent(tuskServiceId, k -> new ConcurrentHashMap<>(10))
                .put(key, deviceStatus);
        LogUtil.trace(deviceStatus.getString("deviceName"), "[UPDATE_DEVICE_STATUS]: tuskServiceId={} " +
                "deviceName={} {}", tuskServiceId, deviceStatus.getString("deviceName"), deviceStatus);
    }

    /**
     * Writes only the global cache: no type default, no floor resolution and no per-service copy.
     */
    public static void update(String deviceType, String deviceName, JSONObject jsonObject) {
        String key = getRealKey4RobotAndCharge(deviceType) + deviceName;
        DEVICE_STATUS_MAP.put(key, jsonObject);
    }

    /**
     * Spaces commands to a host at least 100 ms apart. If the last one was within 100 ms, for
     * example recorded at 1000 and called at 1050, it sleeps a full 100 ms and records about 1150.
     * The sleep happens while holding the map lock, so callers for every host wait meanwhile.
     */
    public static void waitDeviceNameDoCmd(String host) {
        synchronized (HOST_AND_CMD_SEND_TIME) {
            Long time = HOST_AND_CMD_SEND_TIME.get(host);
            if (null == time || DateUtil.currentMilli() - time > 100) {
                HOST_AND_CMD_SEND_TIME.put(host, DateUtil.currentMilli());
            } else {
                try {
                    Thread.sleep(100);
                    HOST_AND_CMD_SEND_TIME.put(host, DateUtil.currentMilli());
                } catch (InterruptedException e) {
                    log.error("waitDeviceNameDoCmd", e);
                }
            }
        }
    }


}
