/*
 * Runs device debugging for a Spring service. It validates a device's state through two Paladin
 * checks, a filter chain and LiteFlow flows, and builds a step-by-step command trace from device
 * status, Paladin hash lookups and the local activity state. It also sends raw forward frames over
 * UDP and decodes received ones. A single debug activity runs in a fixed order: describe the
 * device, record the request and expected response, send through a protocol-named Sender bean,
 * then read back the actual response. The results are left as strings in a thread-local map under
 * the req, expectRsp, rsp, device_info and msg keys.
 */
package com.melrerel.rattletrap.service.impl;

import cn.hutool.core.text.StrBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.MsgFormatEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.common.ThreadLocalUtil;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.protocol.Sender;
import com.melrerel.rattletrap.config.DefaultDeviceCmdConfig;
import com.melrerel.rattletrap.controller.DebugActivityRequest;
import com.melrerel.rattletrap.core.JsonParamContext;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.debug.DebugCallbackActivityFilter;
import com.melrerel.rattletrap.debug.DebugCreateActivityFilter;
import com.melrerel.rattletrap.debug.DebugDeviceCmdStatusFilter;
import com.melrerel.rattletrap.debug.DebugDeviceFilterChain;
import com.melrerel.rattletrap.debug.DebugDeviceVo;
import com.melrerel.rattletrap.debug.DebugExecuteActivityFilter;
import com.melrerel.rattletrap.debug.DebugExecuteAreaFilter;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.melrerel.rattletrap.protocol.s7.S7ClientHelper;
import com.melrerel.rattletrap.protocol.udp.tusk.plc.TuskUniversalPlcHelper;
import com.melrerel.rattletrap.runner.DeviceActivityRunner;
import com.melrerel.rattletrap.runner.ProtocolRunner;
import com.melrerel.rattletrap.service.RattletrapDebugService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed singleton; every collaborator is field-injected, so the filter chain is only
 * usable after init has run.
 */
@Service
public class RattletrapDebugServiceImpl implements RattletrapDebugService {

    /**
     * Starts without the five debug filters; init adds them in a fixed order before debugDevice
     * calls doFilter on it.
     */
    @Autowired
    private DebugDeviceFilterChain debugDeviceFilterChain;
    @Autowired
    private DebugCreateActivityFilter debugCreateActivityFilter;
    @Autowired
    private DebugExecuteActivityFilter debugExecuteActivityFilter;
    @Autowired
    private DebugDeviceCmdStatusFilter debugDeviceCmdStatusFilter;
    @Autowired
    private DebugExecuteAreaFilter debugExecuteAreaFilter;
    @Autowired
    private DebugCallbackActivityFilter debugCallbackActivityFilter;
    @Autowired
    private DeviceActivityRunner deviceActivityRunner;

    @Autowired
    private S7ClientHelper s7ClientHelper;

    @Autowired
    private ProtocolRunner protocolRunner;

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Autowired
    private TuskPlcCmdHelper tuskPlcCmdHelper;

    /**
     * Key under which the expected response string is stored in the thread-local map for
     * comparison against RSP.
     */
    public static final String EXPECT_RSP = "expectRsp";
    /**
     * Key for the actual response. getDebugRes4Http reads this key as already filled by the send
     * step before rewriting it, while the other protocol readers write it themselves.
     */
    public static final String RSP = "rsp";
    /**
     * Key for the request as it was sent, in the same shape as the expected response so the two
     * can be compared field by field.
     */
    public static final String REQ = "req";
    /**
     * Key for the one-line "key=value " summary of the device configuration built by
     * updateDeviceInfo.
     */
    public static final String DEVICE_INFO = "device_info";

    /**
     * Runs once after injection and adds the filters in the order create, execute, command status,
     * execute area, callback.
     */
    @PostConstruct
    public void init() {
        debugDeviceFilterChain.add(debugCreateActivityFilter);
        debugDeviceFilterChain.add(debugExecuteActivityFilter);
        debugDeviceFilterChain.add(debugDeviceCmdStatusFilter);
        debugDeviceFilterChain.add(debugExecuteAreaFilter);
        debugDeviceFilterChain.add(debugCallbackActivityFilter);
    }

    /**
     * Round-trips both sides through a JSON string so that whatever runtime type they hold (map,
     * bean or JSONObject) reaches JsonParseUtil.parse as a fresh JSONObject. Note the argument
     * order: target first, source second.
     */
    @Override
    public Object jsonParse(JsonParamContext jsonParamContext) {
        String srcStr = JSON.toJSONString(jsonParamContext.getSrcJson());
        JSONObject srcJson = JSON.parseObject(srcStr);
        String targetStr = JSON.toJSONString(jsonParamContext.getTargetJson());
        JSONObject targetJson = JSON.parseObject(targetStr);
        return JsonParseUtil.parse(targetJson, srcJson);
    }

    /**
     * Unlike jsonParse, hands the source and target on unconverted, source first.
     */
    @Override
    public boolean complete(JsonParamContext jsonParamContext) throws Exception {
        return JsonParseUtil.complete(jsonParamContext.getSrcJson(), jsonParamContext.getTargetJson());
    }

    /**
     * Both arguments are required, and an empty value throws before any remote call is made. The
     * Paladin activity check, the Paladin task check and the filter chain then run in that order,
     * and any of them can throw and stop the later steps. Only if all pass is the
     * executing-activity report built, and it is returned as a single-element list.
     */
    @Override
    public List<DebugDeviceVo> debugDevice(String deviceType, String deviceName) throws Exception {
        if (StringUtil.isEmpty(deviceType)) {
            throw new Exception("requestParam's deviceType can not be empty");
        }
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("requestParam's deviceName can not be empty");
        }
        debugDevice4PaladinActivity(deviceType, deviceName);
        debugDevice4PaladinTask(deviceType, deviceName);
        debugDeviceFilterChain.doFilter(deviceType, deviceName);

        List<DebugDeviceVo> debugDeviceVoList = new ArrayList<>();
        DebugDeviceVo debugDeviceVo = debugGetExecutingActivity(deviceType, deviceName);
        debugDeviceVoList.add(debugDeviceVo);

        return debugDeviceVoList;
    }

    /**
     * Builds a chain carrying only type and name and chooses between the robot and device flow
     * pairs by membership in AGV_DEVICE_LIST. It merges both flow results into one report and, for
     * AGV_R devices only, appends messages from a device-activity flow run for each roller listed
     * in the live status.
     */
    private DebugDeviceVo debugGetExecutingActivity(String deviceType, String deviceName) throws Exception {
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceType(deviceType);
        deviceChain.setDeviceName(deviceName);
        DebugDeviceVo debugDeviceVo4Activity;
        DebugDeviceVo debugDeviceVo4AreaActivity;
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            debugDeviceVo4Activity = rattletrapLiteFlowService.debugRobotActivityBusiness(deviceChain);
            debugDeviceVo4AreaActivity = rattletrapLiteFlowService.debugRobotAreaActivityBusiness(deviceChain);
        } else {
            debugDeviceVo4Activity = rattletrapLiteFlowService.debugDeviceActivityBusiness(deviceChain);
            debugDeviceVo4AreaActivity = rattletrapLiteFlowService.debugDeviceAreaActivityBusiness(deviceChain);
        }
        DebugDeviceVo debugDeviceVo = getExecutingActivityTips(deviceName, debugDeviceVo4Activity, debugDeviceVo4AreaActivity);

        // The roller loop needs a current status entry with a "roller_stat" array. Each entry's
        // "id" forms a roller name; for example, device "agv1" with roller id 2 is debugged as
        // "agv1-lhd-2" under the AGV_R type.
        if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceType)) {
            // get roller
            JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
            if (deviceStatus != null) {
                JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                for (int i = 0; i < rollerStats.size(); i++) {
                    JSONObject rollerStat = rollerStats.getJSONObject(i);
                    Integer id = rollerStat.getInteger("id");
                    String rollerName = deviceName + "-lhd-" + id;
                    // A new chain is built for each roller so that each flow run sees only that
                    // roller's name.
                    deviceChain = new RattletrapDeviceChain();
                    deviceChain.setDeviceType(deviceType);
                    deviceChain.setDeviceName(rollerName);
                    // A failing roller flow is logged and the loop moves on to the next roller
                    // instead of aborting the whole report.
                    try {
                        debugDeviceVo4Activity = rattletrapLiteFlowService.debugDeviceActivityBusiness(deviceChain);
                    } catch (Exception e) {
                        LoggerUtil.logError("debugDeviceActivityBusiness", e);
                    }
                    debugDeviceVo.getMsgs().addAll(debugDeviceVo4Activity.getMsgs());
                }
            }
        }
        return debugDeviceVo;
    }

    /**
     * Combines two flow results into one "flow" report with exactly two components,
     * getDeviceActivity and executeDeviceActivity, each marked successful if either the plain or
     * the area result succeeded. For example, a getDeviceActivity failure in the plain flow with
     * success in the area flow still yields success. Messages are concatenated with the plain
     * flow's first.
     */
    private DebugDeviceVo getExecutingActivityTips(String deviceName, DebugDeviceVo debugDeviceVo4Activity, DebugDeviceVo debugDeviceVo4AreaActivity) {
        DebugDeviceVo debugDeviceVo = new DebugDeviceVo();
        debugDeviceVo.setName("获取正在执行的设备活动");
        debugDeviceVo.setType("flow");
        // getDeviceActivity
        DebugDeviceVo.Cmp getActivityCmp = getActivityCmp(debugDeviceVo4Activity.getCmps(), "getDeviceActivity");
        DebugDeviceVo.Cmp getAreaActivityCmp = getActivityCmp(debugDeviceVo4AreaActivity.getCmps(), "getDeviceActivity");
        // Success is an OR across the two flows, because a device counts as having an executing
        // activity if either the plain or the area lookup found one.
        if (getActivityCmp.isSuccess() || getAreaActivityCmp.isSuccess()) {
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(true);
            debugDeviceVo.getCmps().add(cmp);
        } else {
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("getDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
        }
        // executeDeviceActivity
        DebugDeviceVo.Cmp executeActivityCmp = getActivityCmp(debugDeviceVo4Activity.getCmps(), "executeDeviceActivity");
        DebugDeviceVo.Cmp executeAreaActivityCmp = getActivityCmp(debugDeviceVo4AreaActivity.getCmps(), "executeDeviceActivity");
        if (executeActivityCmp.isSuccess() || executeAreaActivityCmp.isSuccess()) {
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("executeDeviceActivity");
            cmp.setSuccess(true);
            debugDeviceVo.getCmps().add(cmp);
        } else {
            DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
            cmp.setId("executeDeviceActivity");
            cmp.setSuccess(false);
            debugDeviceVo.getCmps().add(cmp);
        }
        // Plain-activity messages are added first and area messages second, and that order is what
        // callers display.
        debugDeviceVo.getMsgs().addAll(debugDeviceVo4Activity.getMsgs());
        debugDeviceVo.getMsgs().addAll(debugDeviceVo4AreaActivity.getMsgs());
        return debugDeviceVo;
    }

    /**
     * Returns the first component whose id matches. If there is none it returns a new empty Cmp
     * rather than null, so callers can call isSuccess() without a null check.
     */
    private DebugDeviceVo.Cmp getActivityCmp(LinkedList<DebugDeviceVo.Cmp> cmps, String cmpId) {
        DebugDeviceVo.Cmp cmp = new DebugDeviceVo.Cmp();
        for (DebugDeviceVo.Cmp c : cmps) {
            if (StringUtil.isEquals(c.getId(), cmpId)) {
                cmp = c;
                break;
            }
        }
        return cmp;
    }

    /**
     * Returns an ordered list of single-key maps, one per stage a command passes through: live
     * device status, the merlin command, the Paladin device activity and the local activity state.
     * A missing device status returns only the "device" entry. A missing Paladin client adds one
     * "paladin" entry and skips both hash lookups. LinkedHashMap keeps each stage's fields in
     * insertion order.
     */
    @Override
    public LinkedList<Map<String, Map<String, Object>>> cmdStep(String deviceType, String deviceName) {
        LinkedList<Map<String, Map<String, Object>>> res = new LinkedList<>();
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        if (null == deviceStatus) {
            Map<String, Map<String, Object>> map = new HashMap<>();
            LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
            linkedHashMap.put("status", "is nonexistent");
            map.put("device", linkedHashMap);
            res.add(map);
            return res;
        }
        Map<String, Map<String, Object>> map = new HashMap<>();
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        // Values are read as strings; an absent field is stored as null rather than omitted.
        linkedHashMap.put("cmdSeq", deviceStatus.getString("cmd_seq"));
        linkedHashMap.put("taskStat", deviceStatus.getString("task_stat"));
        linkedHashMap.put("x", deviceStatus.getString("x"));
        linkedHashMap.put("y", deviceStatus.getString("y"));
        map.put("device", linkedHashMap);
        res.add(map);

        // 获取tuskServiceId
        Integer tuskServiceId = deviceStatus.getInteger("tuskServiceId");
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        if (null == paladinLettuceClient) {
            Map<String, Map<String, Object>> map1 = new HashMap<>();
            LinkedHashMap<String, Object> linkedHashMap1 = new LinkedHashMap<>();
            linkedHashMap1.put("paladinLettuceClient", "is nonexistent");
            map1.put("paladin", linkedHashMap1);
            res.add(map1);
        } else {
            // Hash field lookup keyed by device name. The result goes through a JSON string so any
            // returned type becomes a JSONObject.
            Object obj = paladinLettuceClient.hget("merlin:device_cmd", deviceName);
            if (null == obj) {
                Map<String, Map<String, Object>> map1 = new HashMap<>();
                LinkedHashMap<String, Object> linkedHashMap1 = new LinkedHashMap<>();
                linkedHashMap1.put("deviceCmd", "is nonexistent");
                map1.put("merlin", linkedHashMap1);
                res.add(map1);
            } else {
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
                Map<String, Map<String, Object>> map1 = new HashMap<>();
                LinkedHashMap<String, Object> linkedHashMap1 = new LinkedHashMap<>();
                String action = jsonObject.getJSONObject("cmd").getString("type");
                // The command sequence is reported only when the command type is not "NONE"; the
                // action itself is always reported.
                if (!"NONE".equals(action)) {
                    linkedHashMap1.put("cmdSeq", jsonObject.getJSONObject("cmd").getString("seq"));
                }
                linkedHashMap1.put("action", action);
                map1.put("merlin", linkedHashMap1);
                res.add(map1);
            }
            // Reuses obj for the second lookup, so the merlin result above is no longer held after
            // this line.
            obj = paladinLettuceClient.hget("paladin:device:activity", deviceName);
            if (null == obj) {
                Map<String, Map<String, Object>> map1 = new HashMap<>();
                LinkedHashMap<String, Object> linkedHashMap1 = new LinkedHashMap<>();
                linkedHashMap1.put("paladinDeviceActivity", "is nonexistent");
                map1.put("paladin", linkedHashMap1);
                res.add(map1);
            } else {
                JSONObject paladinDeviceActivity = JSON.parseObject(JSON.toJSONString(obj));
                Map<String, Map<String, Object>> map1 = new HashMap<>();
                LinkedHashMap<String, Object> linkedHashMap1 = new LinkedHashMap<>();
                linkedHashMap1.put("cmdSeq", paladinDeviceActivity.getString("cmd_seq"));
                JSONArray merlinDeviceCmdInfoList = paladinDeviceActivity.getJSONArray("merlinDeviceCmdInfoList");
                // Only the first entry of merlinDeviceCmdInfoList is reported; an absent or empty
                // list leaves action, x and y out of this stage.
                if (CollectionUtil.isNotEmpty(merlinDeviceCmdInfoList)) {
                    JSONObject cmd = merlinDeviceCmdInfoList.getJSONObject(0);
                    linkedHashMap1.put("action", cmd.getString("action"));
                    linkedHashMap1.put("x", cmd.getString("x"));
                    linkedHashMap1.put("y", cmd.getString("y"));
                }
                linkedHashMap1.put("status", paladinDeviceActivity.getString("status"));
                linkedHashMap1.put("taskId", paladinDeviceActivity.getString("taskId"));
                map1.put("paladinDeviceActivity", linkedHashMap1);
                res.add(map1);
            }
        }

        // rattletrap device activity state
        RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(deviceName, deviceType, deviceName);
        Map<String, Map<String, Object>> map1 = new HashMap<>();
        LinkedHashMap<String, Object> linkedHashMap1 = new LinkedHashMap<>();
        if (null == state) {
            linkedHashMap1.put("rattletrapDeviceActivityState", "is nonexistent");
        } else {
            linkedHashMap1.put("cmdSeq", state.getCmdSeq());
            linkedHashMap1.put("state", state.getStatus());
        }
        map1.put("rattletrap", linkedHashMap1);
        res.add(map1);

        return res;
    }

    /**
     * Expects request JSON with deviceName, deviceId and a hexStrings array. It fills the default
     * forward-send template with the message type, target id, a generated sequence, payload length
     * and Base64 payload. The same sequence goes into the activity state so the message and its
     * state can be matched.
     */
    @Override
    public void forwardSend(String request) throws Exception {
        JSONObject requestJson = JSONObject.parseObject(request);
        String deviceName = requestJson.getString("deviceName");
        Integer deviceId = requestJson.getInteger("deviceId");
        RattletrapDeviceActivity activity = new RattletrapDeviceActivity();
        activity.setDeviceName(deviceName);
        activity.setDeviceType(DeviceTypeEnum.ELEVATOR_FORWARD.getValue());
        activity.setUid(deviceName);
        JSONObject forwardSend = DefaultDeviceCmdConfig.forwardSend();
        forwardSend.put("msg_type", "FORWARD-SEND");
        forwardSend.put("target_id", deviceId);
        String cmdSeq = CodeUtil.generate15UUID();
        forwardSend.put("seq", cmdSeq);

        // send_len is the decoded byte count, not the number of hex strings. For example, a
        // two-byte array 0x01 0x0A gives send_len 2 and data "AQo=".
        List<String> hexStringList = requestJson.getJSONArray("hexStrings").toJavaList(String.class);
        byte[] byteArray = ByteUtil.hexStringsToByteArray(hexStringList);
        forwardSend.put("send_len", byteArray.length);

        String encodedStr = Base64.getEncoder().encodeToString(byteArray);
        forwardSend.put("data", encodedStr);

        activity.setRequest(JSON.toJSONString(forwardSend));
        // Sent as an ELEVATOR_FORWARD activity over UDP; the state starts as CREATED and is run in
        // NORMAL debug mode.
        activity.setProtocol(ProtocolTypeEnum.UDP.getType());
        RattletrapDeviceActivityState state = new RattletrapDeviceActivityState();
        state.setCmdSeq(cmdSeq);
        state.setDeviceName(deviceName);
        state.setStatus(TaskStatusLegoEnum.CREATED.getStatus());
        state.setDeviceType(activity.getDeviceType());
        state.setUid(activity.getUid());
        deviceActivityRunner.run(DebugEnum.NORMAL.getCode(), activity, state);
    }

    /**
     * Returns the latest forward message received for the device, or null if there is none. The
     * Base64 "data" is replaced by a hex-string list, and a "date" field is added from the
     * epoch-millisecond "time" formatted in UTC; for example, time 0 gives "1970-01-01T00:00:00Z".
     * The original "time" is kept.
     */
    @Override
    public JSONObject forwardRecv(String deviceName) throws Exception {
        JSONObject forwardRecv = TuskUniversalPlcHelper.getForwardRecvMsg(deviceName);
        if (null == forwardRecv) {
            return null;
        }
        String data = forwardRecv.getString("data");
        byte[] byteArray = Base64.getDecoder().decode(data);
        List<String> hexStrings = ByteUtil.byteArrayToHexStrings(byteArray);
        forwardRecv.put("data", hexStrings);
        Instant instant = Instant.ofEpochMilli(forwardRecv.getLong("time"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
        String formattedTime = formatter.format(instant);
        forwardRecv.put("date", formattedTime);
        return forwardRecv;
    }

    /**
     * The steps must run in this order: device info, request and expected response, send, then
     * actual response. Each step writes the thread-local map the next one or the caller reads. Any
     * failure is rethrown as a new Exception carrying only a FAIL-prefixed message.
     */
    @Override
    public void debugDeviceActivity(DebugActivityRequest debugActivityRequest) throws Exception {
        try {
            RattletrapDeviceActivity deviceActivity = debugActivityRequest.getDeviceActivity();
            DeviceConfig deviceConfig = debugActivityRequest.getDeviceConfig();

            updateDeviceInfo(deviceConfig);

            // 发送消息前，处理debugRes
            initDebugRes(deviceActivity, deviceConfig);
            // 发送消息
            ((Sender) SpringContextUtil
                    .getBean(deviceActivity.getProtocol() + "Sender"))
                    .send(deviceActivity, deviceConfig, new HashMap<>());

            // 发送消息后，收集debugRes
            updateRes4DebugActivity(deviceActivity, deviceConfig);

            // Only reached when every step succeeded; callers read "msg" to report the outcome.
            ThreadLocalUtil.setMapValue("msg", "[DEBUG_DEVICE_ACTIVITY][SUCCESS]: ");
        } catch (Exception e) {
            String msg = String.format("[DEBUG_DEVICE_ACTIVITY][FAIL]: %s ", e.getMessage());
            throw new Exception(msg);
        }
    }

    /**
     * Starts from the ordered deviceInfo template, whose values are config field names. For UDP,
     * TCP and IO the "port" entry reads "portResource" instead of "port" and keeps its position.
     * For MODBUS_TCP, FINS_TCP and SIEMENS_S7 an "ip" entry is appended at the end. The template
     * is parsed against the config converted to JSON and joined as "key=value " pairs, each
     * followed by a space.
     */
    private void updateDeviceInfo(DeviceConfig deviceConfig) {
        List<String> serverProtocol = List.of(
                ProtocolTypeEnum.UDP.getType(),
                ProtocolTypeEnum.TCP.getType(),
                ProtocolTypeEnum.IO.getType());

        JSONObject deviceInfoJson = deviceInfo();
        if (serverProtocol.contains(deviceConfig.getProtocol())) {
            deviceInfoJson.put("port", "portResource");
        } else if (List.of(
                ProtocolTypeEnum.MODBUS_TCP.getType(),
                ProtocolTypeEnum.FINS_TCP.getType(),
                ProtocolTypeEnum.SIEMENS_S7.getType()).contains(deviceConfig.getProtocol())) {
            deviceInfoJson.put("ip", "ip");
        }
        JSONObject deviceInfo = JsonParseUtil.parse(deviceInfoJson, JSONObject.parseObject(JSONObject.toJSONString(deviceConfig)));
        StrBuilder deviceInfoStr = new StrBuilder();
        for (String key : deviceInfo.keySet()) {
            deviceInfoStr.append(key).append("=").append(deviceInfo.getString(key)).append(" ");
        }
        ThreadLocalUtil.setMapValue(DEVICE_INFO, deviceInfoStr.toString());
    }

    /**
     * Returns a new ordered template on each call, so edits made in updateDeviceInfo never carry
     * over to later calls.
     */
    public JSONObject deviceInfo() {
        JSONObject deviceInfo = new JSONObject(true);
        deviceInfo.put("deviceName", "deviceName");
        deviceInfo.put("deviceType", "type");
        deviceInfo.put("port", "port");
        deviceInfo.put("protocol", "protocol");
        return deviceInfo;
    }

    /**
     * Decides what REQ and EXPECT_RSP hold before sending. For JSON over UDP or TCP, and for
     * MODBUS_TCP and SIEMENS_S7, both are the raw request. IO, non-JSON TCP and HTTP each have
     * their own builder. Any other case, such as FINS_TCP or non-JSON UDP, sets neither key.
     */
    private void initDebugRes(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig) throws Exception {
        if (sameWithActivityRequest(deviceActivity)) {
            ThreadLocalUtil.setMapValue(REQ, deviceActivity.getRequest());
            ThreadLocalUtil.setMapValue(EXPECT_RSP, deviceActivity.getRequest());
        } else if (ProtocolTypeEnum.IO.getType().equals(deviceActivity.getProtocol())) {
            initDebugRes4Io(deviceActivity);
        } else if (ProtocolTypeEnum.TCP.getType().equals(deviceActivity.getProtocol())) {
            initDebugRes4Tcp(deviceActivity);
        } else if (ProtocolTypeEnum.HTTP.getType().equals(deviceActivity.getProtocol())) {
            initDebugRes4Http(deviceActivity);
        }
    }

    /**
     * Reached only for non-JSON TCP. REQ is the text of the request's "bytes" array and the
     * expected response is an empty object "{}".
     */
    private void initDebugRes4Tcp(RattletrapDeviceActivity deviceActivity) {
        JSONObject reqJson = JSONObject.parseObject(deviceActivity.getRequest());
        JSONArray jsonArray = (JSONArray) reqJson.get("bytes");
        ThreadLocalUtil.setMapValue(REQ, jsonArray.toString());
        ThreadLocalUtil.setMapValue(EXPECT_RSP, new JSONObject().toString());
    }

    /**
     * True for JSON-format UDP or TCP, and for MODBUS_TCP and SIEMENS_S7 whatever their format;
     * these are the cases where the request itself is the expected state.
     */
    private static boolean sameWithActivityRequest(RattletrapDeviceActivity deviceActivity) {
        if (List.of(ProtocolTypeEnum.UDP.getType(), ProtocolTypeEnum.TCP.getType())
                .contains(deviceActivity.getProtocol()) && MsgFormatEnum.JSON.getFormat().equals(deviceActivity.getMsgFormat())) {
            // UDP、TCP/JSON
            return true;
        } else if (List.of(ProtocolTypeEnum.MODBUS_TCP.getType(), ProtocolTypeEnum.SIEMENS_S7.getType()).contains(deviceActivity.getProtocol())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * http对比把响应体的==和''去掉
     */
    private void initDebugRes4Http(RattletrapDeviceActivity deviceActivity) {
        // REQ is the request unchanged. In each expected response value every "==" and single
        // quote is removed, so "=='ok'" becomes "ok".
        ThreadLocalUtil.setMapValue(REQ, deviceActivity.getRequest());
        JSONObject expectResponse = JSONObject.parseObject(deviceActivity.getResponse());
        for (String s : expectResponse.keySet()) {
            String value = expectResponse.getString(s);
            value = value.replace("==", "").replace("'", "");
            expectResponse.put(s, value);
        }
        ThreadLocalUtil.setMapValue(EXPECT_RSP, JSONObject.toJSONString(expectResponse));
    }

    /**
     * Builds ordered "io_out[i]" entries from the request's io_out array and stops at the first
     * empty entry. For example, ["1","0","","1"] gives only io_out[0]=1 and io_out[1]=0. The same
     * object serves as both REQ and EXPECT_RSP.
     */
    private void initDebugRes4Io(RattletrapDeviceActivity deviceActivity) {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        JSONArray ioOutReq = request.getJSONArray("io_out");
        JSONObject req = new JSONObject(true);
        for (int i = 0; i < ioOutReq.size() && !StringUtil.isEmpty(ioOutReq.getString(i)); i++) {
            req.put(String.format("io_out[%s]", i), ioOutReq.getString(i));
        }
        ThreadLocalUtil.setMapValue(REQ, JSONObject.toJSONString(req));
        ThreadLocalUtil.setMapValue(EXPECT_RSP, JSONObject.toJSONString(req));
    }

    /**
     * Reads the actual response after sending, chosen by the same protocol and format tests as
     * initDebugRes. Non-JSON TCP and FINS_TCP fall through and leave RSP as the send step left it.
     */
    private void updateRes4DebugActivity(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig) throws Exception {
        if (List.of(ProtocolTypeEnum.UDP.getType(), ProtocolTypeEnum.TCP.getType())
                .contains(deviceActivity.getProtocol()) && MsgFormatEnum.JSON.getFormat().equals(deviceActivity.getMsgFormat())) {
            // UDP、TCP/JSON
            getDebugRes4ServerJson(deviceActivity);
        } else if (ProtocolTypeEnum.IO.getType().equals(deviceActivity.getProtocol())) {
            // IO
            getDebugRes4Io(deviceActivity);
        } else if (ProtocolTypeEnum.HTTP.getType().equals(deviceActivity.getProtocol())) {
            // HTTP
            getDebugRes4Http(deviceActivity);
        } else if (ProtocolTypeEnum.MODBUS_TCP.getType().equals(deviceActivity.getProtocol())) {
            // MODBUS_TCP
            getDebugRes4Modbus(deviceActivity, deviceConfig);
        } else if (ProtocolTypeEnum.SIEMENS_S7.getType().equals(deviceActivity.getProtocol())) {
            // SIEMENS-S7
            getDebugRes4Siemens(deviceActivity, deviceConfig);
        }
    }

    /**
     * Needs a device status no more than two seconds old, otherwise the Assert fails. Actual
     * io_out values are read for as many indices as REQ has entries, stopping at an empty value.
     * For example, two expected entries and status io_out ["0","1","1"] give io_out[0]=0 and
     * io_out[1]=1.
     */
    private void getDebugRes4Io(RattletrapDeviceActivity deviceActivity) {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType());
        Assert.isTrue(currentDeviceStatus(deviceStatus), "deviceType={} deviceName={} device status is null or timeOut, please check device or network", deviceActivity.getDeviceType(), deviceActivity.getDeviceName());
        Map<String, String> map = ThreadLocalUtil.get();
        JSONObject req = JSONObject.parseObject(map.get(REQ));
        JSONArray ioOutExp = deviceStatus.getJSONArray("io_out");
        JSONObject rsp = new JSONObject(true);
        for (int i = 0; i < req.size() && !StringUtil.isEmpty(ioOutExp.getString(i)); i++) {
            rsp.put(String.format("io_out[%s]", i), ioOutExp.getString(i));
        }
        ThreadLocalUtil.setMapValue(RSP, JSONObject.toJSONString(rsp));
    }

    /**
     * Trims the actual response to the keys that also appear in the activity's expected response,
     * so extra response fields do not count as differences.
     */
    private void getDebugRes4Http(RattletrapDeviceActivity deviceActivity) {
        Map<String, String> map = ThreadLocalUtil.get();
        JSONObject actualResponse = JSONObject.parseObject(map.get(RSP));
        JSONObject response = new JSONObject();
        JSONObject activityResponse = JSONObject.parseObject(deviceActivity.getResponse());
        for (String key : actualResponse.keySet()) {
            if (activityResponse.containsKey(key)) {
                response.put(key, actualResponse.get(key));
            }
        }
        ThreadLocalUtil.setMapValue(RSP, JSONObject.toJSONString(response));
    }

    /**
     * Reads every request key in one readSync call, then writes each value as an integer in
     * request key order.
     */
    private void getDebugRes4Siemens(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig) throws Exception {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        JSONObject rsp = new JSONObject(true);
        Set<String> keys = request.keySet();
        JSONObject jsonObject = s7ClientHelper.readSync(deviceConfig.getIp(), deviceConfig.getPort(), deviceConfig, keys.toArray(new String[keys.size()]));

        for (String key : request.keySet()) {
            rsp.put(key, jsonObject.getInteger(key));
        }
        ThreadLocalUtil.setMapValue(RSP, JSONObject.toJSONString(rsp));
    }

    /**
     * 每个地址只取读取结果的第一个值
     */
    private void getDebugRes4Modbus(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig) throws Exception {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        JSONObject rsp = new JSONObject(true);
        // 创建readSync请求体
        TuskPlcCmd tuskPlcCmd = tuskPlcCmdHelper.getTuskPlcCmd(deviceConfig);
        for (Map.Entry<String, Object> entry : request.entrySet()) {
            int address;
            // A key containing "0x" is read as hexadecimal after the prefix and any other key as
            // decimal, so "0x10" and "16" both address 16. The result is still stored under the
            // original key.
            if (entry.getKey().contains("0x")) {
                address = Integer.parseInt(entry.getKey().split("0x")[1], 16);
            } else {
                address = Integer.parseInt(entry.getKey());
            }
            // The same command object is reused and overwritten for each address, and each address
            // is read in its own readSync call with the configured coil quantity.
            tuskPlcCmd.setAddress(String.valueOf(address));
            tuskPlcCmd.setQuantityOfCoils(deviceConfig.getQuantityOfCoils());
            // read
            Map<String, String> map = tuskPlcCmdHelper.readSync(deviceConfig.getIp() + ":" + deviceConfig.getPort(), tuskPlcCmd);
            String value = map.get("value");
            int[] status = tuskPlcCmdHelper.getValue(value);
            rsp.put(entry.getKey(), status[0]);
        }
        ThreadLocalUtil.setMapValue(RSP, JSONObject.toJSONString(rsp));
    }

    /**
     * Requires a fresh device status. Each request key is mapped to itself, and
     * JsonParseUtil.parse then resolves those keys against the live status, so RSP holds the
     * status values under the same keys as the request.
     */
    private void getDebugRes4ServerJson(RattletrapDeviceActivity deviceActivity) throws Exception {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        JSONObject rsp = new JSONObject();
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType());
        Assert.isTrue(currentDeviceStatus(deviceStatus), "deviceType={} deviceName={} device status is null or timeOut, please check device or network", deviceActivity.getDeviceType(), deviceActivity.getDeviceName());
        for (String key : request.keySet()) {
            rsp.put(key, key);
        }
        rsp = JsonParseUtil.parse(rsp, deviceStatus);
        ThreadLocalUtil.setMapValue(RSP, JSONObject.toJSONString(rsp));
    }

    /**
     * 设备状态时间在2秒内视为最新
     */
    private boolean currentDeviceStatus(JSONObject deviceStatus) {
        if (ObjectUtil.isNull(deviceStatus)) {
            return false;
        }
        // The status "time" is converted by DateUtil and compared with the current local time.
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(DateUtil.localDateTime(deviceStatus.getLong("time")), now);
        // toSeconds truncates, so an age of 2.9 s counts as 2 and is fresh while 3.0 s is stale. A
        // status time in the future gives a negative duration and also counts as fresh.
        return duration.toSeconds() <= 2 ? true : false;
    }

    /**
     * Requires a current status entry. Its "z" field defaults to 1 when absent. A null HTTP result
     * fails the Assert, and any code other than SUCCESS throws with the server's message, which
     * stops debugDevice before the task check.
     */
    private void debugDevice4PaladinActivity(String deviceType, String deviceName) throws Exception {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        Assert.notNull(deviceStatus, "[DEBUG_DEVICE][PALADIN_ACTIVITY]: deviceType={} deviceName={} device status is null", deviceType, deviceName);
        Integer z = deviceStatus.getInteger("z");
        HttpResult httpResult = PaladinHelper.debugDevice4PaladinActivity(null == z ? 1 : z, deviceType, deviceName);
        Assert.notNull(httpResult, "[DEBUG_DEVICE][PALADIN_ACTIVITY]: deviceType={} deviceName={} debugDevice4PaladinActivity returns null", deviceType, deviceName);
        if (!ResultEnum.SUCCESS.getCode().equals(httpResult.getCode())) {
            throw new Exception(httpResult.getMsg());
        }
    }

    /**
     * Same contract as the activity check but calls the task endpoint. debugDevice runs it second,
     * so it is reached only after the activity check passed.
     */
    private void debugDevice4PaladinTask(String deviceType, String deviceName) throws Exception {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        Assert.notNull(deviceStatus, "[DEBUG_DEVICE][PALADIN_TASK]: deviceType={} deviceName={} device status is null", deviceType, deviceName);
        Integer z = deviceStatus.getInteger("z");
        HttpResult httpResult = PaladinHelper.debugDevice4PaladinTask(null == z ? 1 : z, deviceType, deviceName);
        Assert.notNull(httpResult, "[DEBUG_DEVICE][PALADIN_TASK]: deviceType={} deviceName={} debugDevice4PaladinTask returns null", deviceType, deviceName);
        if (!ResultEnum.SUCCESS.getCode().equals(httpResult.getCode())) {
            throw new Exception(httpResult.getMsg());
        }
    }
}
