/*
 * Carries device tasks ("activities") to devices and reports their completion. run() gathers
 * activities from every Paladin client hash and the local executing list, splits multi-step ROLL
 * tasks into per-slot copies, and runs them through LiteFlow chains in 4 or 8 parallel groups. For
 * one activity, run(debug, activity, state) leads to a protocol writer; most writers first ask
 * callbackDeviceActivity whether the device status already meets the expected response and
 * otherwise send the request, so completion shows only on a later pass. callback() reports
 * finished work to Lothar or Paladin; other entry points raise timeout alarms, run alarm reports,
 * send TCP heartbeats and refresh elevator data.
 */
package com.melrerel.rattletrap.runner;

import cn.hutool.core.text.StrBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.merlin.dto.MerlinAreaStatusDto;
import com.melrerel.common.middleware.googledapper.dto.TuskDapperAnnotation;
import com.melrerel.common.middleware.googledapper.dto.TuskDapperSpan;
import com.melrerel.common.middleware.googledapper.enums.TuskDapperAnnotationNameEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.okhttp3.enums.OkHttpMethodEnum;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.task.constants.PaladinConstant;
import com.melrerel.common.task.dto.AbstractDevice;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.RattletrapGoogleDapperUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.common.ThreadLocalUtil;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttGateway;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.DeviceRecordHelper;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.device.listener.AlarmReportHelper;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportChainModeEnum;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.lothar.LotharHelper;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.melrerel.rattletrap.lothar.TaskCallbackHelper;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;
import com.melrerel.rattletrap.protocol.modbus.tcp.TuskModbusClient4TcpMasterHelper;
import com.melrerel.rattletrap.protocol.omron.OmRonCmdHelper;
import com.melrerel.rattletrap.protocol.omron.controller.OmRonCmd;
import com.melrerel.rattletrap.protocol.s7.S7ClientHelper;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only instance fields are injected collaborators; activity, state and
 * status data live in the static helpers it calls, not in this object.
 */
@Slf4j
@Component
public class DeviceActivityRunner {

    @Autowired
    private MqttGateway mqttGateway;

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;

    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    /**
     * Its device name selects which device gets the extra debug log lines: the value "*" logs
     * every device, any other value logs only the device with exactly that name.
     */
    @Autowired
    private DeviceRecordHelper deviceRecordHelper;

    @Autowired
    private OmRonCmdHelper omRonCmdHelper;

    @Autowired
    private S7ClientHelper s7ClientHelper;

    @Autowired
    private RattletrapGoogleDapperUtil rattletrapGoogleDapperUtil;

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Autowired
    private TuskPlcCmdHelper tuskPlcCmdHelper;

    /**
     * Marker searched for in activity names by autoSendLiftHB; the first activity of a TCP device
     * whose name contains it is sent as that device's heartbeat.
     */
    private final static String HEARTBEAT = "HEARTBEAT";
    /**
     * Device types handled as elevator controllers: they may need to apply for control, release it
     * after a CLOSE request, and have their CLOSE completion checked in the UDP path.
     */
    private final static List<String> ELE_CONTROL_TYPE = List.of("ELEVATOR-CONTROL", "TUSK-ELEVATOR-CONTROL");
    /**
     * Device types handled as elevator doors: they need control before anything is sent and may
     * get an automatic door-0 close while an AGV is inside.
     */
    private final static List<String> ELE_DOOR_TYPE = List.of("ELEVATOR-DOOR", "TUSK-ELEVATOR-DOOR");

    /**
     * Runs one full pass over all pending activities and blocks until it finishes. When no Paladin
     * client exists it returns at once, and the local executing list is not run either.
     */
    public void run() throws ExecutionException, InterruptedException {
        Instant start = Instant.now();
        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        if (CollectionUtil.isEmpty(paladinLettuceClientList)) {
            return;
        }
        // Group count is 8 when the machine reports more than 8 processors, otherwise 4; for
        // example 16 processors give 8 groups, while exactly 8 processors give 4.
        int cores = Runtime.getRuntime().availableProcessors() > 8 ? 8 : 4;
        List<List<RattletrapDeviceActivity>> deviceActivityGroup = new ArrayList<>(cores);
        for (int i = 0; i < cores; i++) {
            deviceActivityGroup.add(new ArrayList<>());
        }
        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {
            // Each entry of this hash is one activity; the key is ignored and only the value is
            // read.
            Map<Object, Object> map = paladinLettuceClient.hmget("paladin:device:activity");
            // The round-robin position restarts at group 0 for each client, so every client's
            // first activity lands in group 0.
            int index = 0;
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // The stored value is serialised and parsed again so that whatever type the client
                // returned becomes a RattletrapDeviceActivity.
                String jsonString = JSON.toJSONString(entry.getValue());
                JSONObject srcJson = JSON.parseObject(jsonString);
                RattletrapDeviceActivity deviceActivity = JSONObject.toJavaObject(srcJson, RattletrapDeviceActivity.class);
                // 获取原始的请求
                String action = RattletrapLiteFlowHelper.getActivityActionByRequest(deviceActivity.getRequest());
                // 任务属性存在多条，对其进行拆分
                if (null != deviceActivity.getTaskLotharDetailDto() && !StringUtil.isNotEquals("ROLL", action)) {
                    List<String> actions4TaskDetail = deviceActivity.getTaskLotharDetailDto().getActions();
                    List<String> deviceIds4TaskDetail = deviceActivity.getTaskLotharDetailDto().getDeviceIds();
                    // A single action, or none, is not split: control falls past the continue
                    // below and the activity is grouped unchanged.
                    if (CollectionUtil.isNotEmpty(actions4TaskDetail) && actions4TaskDetail.size() > 1) {
                        for (int i = 0; i < actions4TaskDetail.size(); i++) {
                            // Only PICK and DROP steps become copies, and they keep their position
                            // in the list; for actions [PICK, MOVE, DROP] this yields slots 0 and
                            // 2 with sequence numbers 1 and 3, and the MOVE step produces nothing.
                            if (List.of(DeviceActionEnum.PICK.getAction(), DeviceActionEnum.DROP.getAction()).contains(actions4TaskDetail.get(i))) {
                                RattletrapDeviceActivity newDeviceActivity = new RattletrapDeviceActivity();
                                // Spring copies bean properties by reference, so the copy shares
                                // the parent's nested objects, such as the task detail, and then
                                // gets its own identity fields set below.
                                BeanUtils.copyProperties(deviceActivity, newDeviceActivity);
                                // 针对辊筒机的设备路由需要处理
                                newDeviceActivity.setLhd(String.valueOf(i));
                                String action4TaskDetail = actions4TaskDetail.get(i);
                                // Roller AGVs get a fixed roller action and a readable name
                                // carrying the slot; other device types carry the raw task action.
                                if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), newDeviceActivity.getDeviceType())) {
                                    if (StringUtil.isEquals(action4TaskDetail, DeviceActionEnum.PICK.getAction())) {
                                        String name = String.format("辊筒[%s]pick业务流程执行中", i);
                                        newDeviceActivity.setName(name);
                                        newDeviceActivity.setLhdAction("ROLLER-PICK");
                                    } else if (StringUtil.isEquals(action4TaskDetail, DeviceActionEnum.DROP.getAction())) {
                                        String name = String.format("辊筒[%s]drop业务流程执行中", i);
                                        newDeviceActivity.setName(name);
                                        newDeviceActivity.setLhdAction("ROLLER-DROP");
                                    }
                                } else {
                                    newDeviceActivity.setLhdAction(actions4TaskDetail.get(i));
                                }
                                // One-based sequence for the split step, while the slot index
                                // stays zero-based.
                                newDeviceActivity.setRattletrapCmdSeq(String.valueOf(i + 1));
                                // The size check tolerates fewer device ids than actions; a slot
                                // without a matching id keeps the value copied from the parent.
                                if (CollectionUtil.isNotEmpty(deviceIds4TaskDetail) && deviceIds4TaskDetail.size() >= i + 1) {
                                    newDeviceActivity.setDeviceNameWithLhd(deviceIds4TaskDetail.get(i));
                                }
                                // Name and uid both become the parent name plus -lhd-<slot>, and
                                // the robot name keeps the parent name, so each copy is stored and
                                // deleted under its own key.
                                String deviceName = deviceActivity.getDeviceName() + "-lhd-" + i;
                                newDeviceActivity.setDeviceName(deviceName);
                                newDeviceActivity.setUid(deviceName);
                                newDeviceActivity.setRobotName(deviceActivity.getDeviceName());
                                // Copies are not placed into a group here; they are handed to the
                                // executing-activity helper instead.
                                ExecutingRattletrapDeviceActivityHelper.update(newDeviceActivity);
                                log.trace("[DEVICE_ACTIVITY][UPDATE]: deviceName={} uid={} {}", deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity);
                            }
                        }
                        // The parent activity itself is not grouped in this pass once it has been
                        // split.
                        continue;
                    }
                } else {
                    // 辊筒机的非拆分任务，删除其拆分出的任务
                    if (DeviceTypeEnum.AGV_R.getValue().equals(deviceActivity.getDeviceType())) {
                        for (int i = 0; i < 2; i++) {
                            String lhdName = deviceActivity.getDeviceName() + "-lhd-" + i;
                            ExecutingRattletrapDeviceActivityHelper.deleteOne(lhdName, deviceActivity.deviceType, lhdName);
                            log.trace("[DEVICE_ACTIVITY][DELETE]: deviceName={} uid={} {}", lhdName, deviceActivity.getUid(), deviceActivity);
                        }
                    }
                }
                // Spreads activities evenly: with 4 groups the fifth activity of a client goes
                // back to group 0.
                deviceActivityGroup.get(index).add(deviceActivity);
                index = (index + 1) % cores;
            }
        }
        // The local executing list is appended after the Paladin entries, with its own round-robin
        // starting again at group 0.
        List<RattletrapDeviceActivity> list = ExecutingRattletrapDeviceActivityHelper.getList();
        if (CollectionUtil.isNotEmpty(list)) {
            int index = 0;
            for (RattletrapDeviceActivity activity : list) {
                deviceActivityGroup.get(index).add(activity);
                index = (index + 1) % cores;
            }
        }
        // One future per non-empty group; runAsync without an executor uses the common fork-join
        // pool, so groups run in parallel while the activities inside a group run one after
        // another.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (List<RattletrapDeviceActivity> srcJsonList : deviceActivityGroup) {
            if (CollectionUtil.isEmpty(srcJsonList)) {
                continue;
            }
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                for (RattletrapDeviceActivity deviceActivity : srcJsonList) {
                    // Each activity has its own try, so a failing chain is logged and the rest of
                    // its group still runs.
                    try {
                        String deviceName = deviceActivity.getDeviceName();
                        if ("*".equals(deviceRecordHelper.getDeviceName())) {
                            LogUtil.debug(deviceName, "[DEVICE_CHAIN][START]: deviceName={}", deviceName);
                        } else if (deviceName.equals(deviceRecordHelper.getDeviceName())) {
                            LogUtil.debug(deviceName, "[DEVICE_CHAIN][START]: deviceName={} {}", deviceName);
                        }
                        // The chain built from the activity does the actual device work; its
                        // results are reduced to a loggable form and written to the per-device
                        // debug log.
                        RattletrapDeviceChain deviceChain = RattletrapLiteFlowHelper.createDeviceChain(deviceActivity);
                        List<JSONObject> resList4DoDeviceActionChain = rattletrapLiteFlowService.executeBusiness(deviceChain);
                        List<JSONObject> resList = RattletrapLiteFlowHelper.getResList4Log(resList4DoDeviceActionChain);
                        LogUtil.debug(deviceName, "[DEVICE_CHAIN][EXECUTE]: chainId={} deviceName={} res={}", deviceChain.getChainId(), deviceChain.getDeviceName(), JSON.toJSONString(resList));
                    } catch (Exception e) {
                        LoggerUtil.logError("doDeviceActivity", e);
                    }
                }
            });
            futures.add(future);
        }
        // Blocks the caller until every group is done; because each activity catches its own
        // exceptions, one failing device does not fail the whole pass.
        CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        allOf.get();
        Instant end = Instant.now();
        log.debug("[TIME_COST][DEVICE_ACTIVITY][RUN_ALL]: {}ms", Duration.between(start, end).toMillis());
    }

    /**
     * Reports a finished activity to the system named by its source; activities started by
     * LiteFlow are never reported. A source other than lothar or paladin is only logged, and a
     * null source makes the string switch throw NullPointerException. Paladin activities triggered
     * by a Merlin area use the area-status callback; all other Paladin ones use the task callback,
     * which also receives the task state.
     */
    public void callback(int debug, RattletrapDeviceActivity deviceActivity, RattletrapLotharTaskState taskState) throws Exception {
        // 由liteFlow触发的任务，不回调给【lothar】和【paladin】
        if (deviceActivity.liteFlowTrigger) {
            return;
        }
        // 回调给【lothar】或【paladin】
        String source = deviceActivity.getSource();
        switch (source) {
            case "lothar" -> {
                doCallbackDeviceActivity2Lothar(debug, deviceActivity);
            }
            case "paladin" -> {
                if (deviceActivity.getTriggeredType().equals("merlinArea")) {
                    doCallbackAreaDeviceActivity2Paladin(debug, deviceActivity);
                } else {
                    TaskCallbackHelper.callback(debug, deviceActivity, taskState);
                }
            }
            default -> {
                log.warn("[DEVICE_ACTIVITY]: source={} invalid source", source);
                return;
            }
        }
    }

    /**
     * Builds a fresh state in CREATED status from the activity's name, sequence, type and uid and
     * stores it before returning. The deviceName argument only gates and labels the log line; the
     * stored name comes from the activity.
     */
    private RattletrapDeviceActivityState createActivityState(String deviceName, RattletrapDeviceActivity activity) {
        RattletrapDeviceActivityState state = new RattletrapDeviceActivityState();
        state.setDeviceName(activity.getDeviceName());
        state.setStatus(TaskStatusLegoEnum.CREATED.getStatus());
        state.setCmdSeq(activity.getCmd_seq());
        state.setDeviceType(activity.getDeviceType());
        state.setUid(activity.getUid());
        RattletrapDeviceActivityStateHelper.update(state);
        if ("*".equals(deviceRecordHelper.getDeviceName())) {
            log.debug("[RATTLETRAP_DEVICE_ACTIVITY][CREATED]: deviceName={} cmdSeq={}", deviceName, state.getCmdSeq());
        } else if (deviceName.equals(deviceRecordHelper.getDeviceName())) {
            log.debug("[RATTLETRAP_DEVICE_ACTIVITY][CREATED]: deviceName={} cmdSeq={}", deviceName, state.getCmdSeq());
        }
        return state;
    }

    /**
     * Entry point for one activity. AGV-triggered tasks may first get the charging-pile address in
     * their request rewritten; then the device configuration is loaded, required for every trigger
     * type except agv, and the activity is dispatched. The rewrite and the dispatch are both
     * invoked on the bean fetched from the Spring context rather than directly on this instance.
     * Failures are logged and rethrown.
     */
    public void run(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state) throws Exception {
        // 更新AGV任务中的充电桩IP
        String chgIp = getValidChgIp4AgvActivity(deviceActivity);
        // An empty string means no rewrite is needed; see getValidChgIp4AgvActivity for when an
        // address comes back.
        if (!StringUtil.isEmpty(chgIp)) {
            Objects.requireNonNull(SpringContextUtil.getBean(DeviceActivityRunner.class)).updateChgIp4AgvActivity(deviceActivity.deviceName, deviceActivity.uid, deviceActivity, chgIp);
        }
        try {
            DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType());
            // AGV触发的任务可以没有设备配置
            if (!Objects.equals(deviceActivity.getTriggeredType(), "agv")) {
                Assert.notNull(deviceConfig, "[DEVICE_CONFIG][NOT_FOUND]: deviceName={} deviceType={}", deviceActivity.getDeviceName(), deviceActivity.getDeviceType());
            }
            Objects.requireNonNull(SpringContextUtil.getBean(DeviceActivityRunner.class)).doDeviceActivity(debug, deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity, state, deviceConfig);
        } catch (Exception e) {
            LoggerUtil.logError("doDeviceActivity", e);
            throw e;
        }
    }

    /**
     * 报警检测入口
     */
    public void runActivityAlarm() {
        // Local executing activities are keyed by device name, a later duplicate replacing an
        // earlier one; the Paladin map is merged on top, so its entries replace local ones with
        // equal keys. One alarm check runs per remaining entry, using the device name held in the
        // activity.
        Map<String, RattletrapDeviceActivity> map = new HashMap<>();
        map.putAll(ExecutingRattletrapDeviceActivityHelper.getList().stream().collect(
                Collectors.toMap(AbstractDevice::getDeviceName, rattletrapDeviceActivity -> rattletrapDeviceActivity, (first, second) -> second)
        ));
        map.putAll(ExecutingPaladinDeviceActivityHelper.getMap());
        for (Map.Entry<String, RattletrapDeviceActivity> entry : map.entrySet()) {
            doDeviceAlarm(entry.getValue().getDeviceName(), entry.getValue());
        }
    }

    /**
     * 设备报警检测，根据设备状态和任务执行时间判断是否报警
     *
     * @param deviceName     设备名称
     * @param deviceActivity 设备任务
     */
    public void doDeviceAlarm(String deviceName, RattletrapDeviceActivity deviceActivity) {
        // Alarm codes chosen here: no status gives RD0004; an AGV over its timeout with a
        // different cmd_seq gives RD0002; an AGV over its timeout on the same cmd_seq gives
        // RD0014, RD0015 or RD0016 for GET_TRAY, PUT_TRAY or SCAN_TRAY_CODE and nothing for other
        // actions; any other device over its timeout gives RD0017.
        String deviceType = deviceActivity.getDeviceType();
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        // 1、无设备状态，触发报警
        if (null == deviceStatus) {
            JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0004.getCode(), deviceActivity.getTaskId(), deviceActivity.getName());
            deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceName, deviceType, deviceAlarm);
            return;
        }
        // 2、计算任务下发至今的时长
        Duration duration = Duration.between(DateUtil.localDateTime(deviceActivity.getTime()), LocalDateTime.now());
        // AGV类设备，判断是否超过机器人任务的超时时间
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            // Timeout in seconds, 150 unless the init parameter is set; the cast needs the
            // parameter to be an Integer, any other type throws ClassCastException.
            Object obj = RattletrapInitHelper.getParam("robotDoActivityTimeout");
            int timeout = null == obj ? 150 : (int) obj;
            // The AGV check alarms from exactly the timeout on: at 150 s elapsed it passes
            // through, at 149 s it returns.
            if (duration.toSeconds() < timeout) {
                return;
            }
            JSONObject deviceAlarm = null;
            // A status cmd_seq that differs from the activity's means the device is not working on
            // this command.
            if (!deviceActivity.getCmd_seq().equals(deviceStatus.getString("cmd_seq"))) {
                deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0002.getCode(), deviceActivity.getTaskId(), deviceActivity.getName());
            } else {
                JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
                String msgType = request.getString("msg_type");
                // A CMD message wraps its steps in task_list; the first step's type stands for the
                // whole command.
                if ("CMD".equals(msgType)) {
                    JSONArray jsonArray = request.getJSONArray("task_list");
                    msgType = jsonArray.getJSONObject(0).getString("type");
                }
                DeviceActionEnum deviceActionEnum = DeviceActionEnum.getDeviceActionByAction(msgType);
                // Actions the enum does not know raise no alarm.
                if (null == deviceActionEnum) {
                    return;
                }
                switch (deviceActionEnum) {
                    case GET_TRAY -> {
                        deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0014.getCode(), deviceActivity.getTaskId(), deviceActivity.getName());
                    }
                    case PUT_TRAY -> {
                        deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0015.getCode(), deviceActivity.getTaskId(), deviceActivity.getName());
                    }
                    case SCAN_TRAY_CODE -> {
                        deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0016.getCode(), deviceActivity.getTaskId(), deviceActivity.getName());
                    }
                }
            }
            if (null != deviceAlarm) {
                deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceName, deviceType, deviceAlarm);
            }
        } else {
            Object obj = RattletrapInitHelper.getParam("deviceDoActivityTimeout");
            // The non-AGV default is 120 s and the comparison is strict: 120 s elapsed does not
            // alarm, 121 s does.
            int timeout = null == obj ? 120 : (int) obj;
            if (duration.toSeconds() > timeout) {
                JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0017.getCode(), deviceActivity.getTaskId(), deviceActivity.getName());
                deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceName, deviceType, deviceAlarm);
            }
        }
    }

    /**
     * 执行设备下发的任务请求
     *
     * @param debug          调试模式
     * @param deviceName     设备名称
     * @param uid            指定具体设备
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数,用于根据协议的请求实现
     */
    public void doDeviceActivity(int debug, String deviceName, String uid, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig) throws Exception {
        try {
            JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceActivity.getDeviceType());
            // A protocol reported in the device status overrides the configured one and is written
            // into the activity, so everything after this sees the status value.
            if (null != deviceStatus && StringUtil.isNotEmpty(deviceStatus.getString("protocol"))) {
                deviceActivity.setProtocol(deviceStatus.getString("protocol"));
            }
            // UDP and IO share the datagram path, which re-wraps IO requests; a protocol matching
            // none of these branches, UNKNOWN and FORWARD_PLC included, sends nothing.
            if (List.of(ProtocolTypeEnum.UDP.getType(), ProtocolTypeEnum.IO.getType()).contains(deviceActivity.getProtocol())) {
                doDeviceActivity4Udp(debug, deviceActivity, state, deviceConfig);
            } else if (ProtocolTypeEnum.TCP.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4Tcp(debug, deviceActivity, state, deviceConfig, false);
            } else if (ProtocolTypeEnum.MODBUS_TCP.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4Modbus(debug, deviceActivity, state, deviceConfig);
            } else if (ProtocolTypeEnum.HTTP.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4Http(debug, deviceActivity, state);
            } else if (ProtocolTypeEnum.AMQP.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4Amqp(debug, deviceActivity, state);
            } else if (ProtocolTypeEnum.MQTT.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4Mqtt(debug, deviceActivity, state);
            } else if (ProtocolTypeEnum.FINS_TCP.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4FinsTcp(debug, deviceActivity, state, deviceConfig);
            } else if (ProtocolTypeEnum.SIEMENS_S7.getType().equals(deviceActivity.getProtocol())) {
                doDeviceActivity4SiemensS7(debug, deviceActivity, state, deviceConfig);
            } else if (ProtocolTypeEnum.UNKNOWN.getType().equals(deviceActivity.getProtocol()) || ProtocolTypeEnum.FORWARD_PLC.getType().equals(deviceActivity.getProtocol())) {
                // 不处理
            }
        } catch (Exception e) {
            // Any failure from the protocol writers raises service alarm RD0101 with the device,
            // activity name and message, and is then rethrown.
            String msg = String.format("deviceName=%s activity=%s exception=%s", deviceName, deviceActivity.getName(), e.getMessage());
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RD0101.getCode());
            LoggerUtil.logError("doDeviceActivity", e);
            throw e;
        }
    }


    /**
     * 执行设备下发的任务请求 SIEMENS_S7协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数,用于根据协议的请求实现
     */
    private void doDeviceActivity4SiemensS7(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig) throws Exception {
        // Writes the whole parsed request through the S7 client in one synchronous call to the
        // configured ip and port, after the same status and completion checks the other writers
        // use.
        String deviceName = deviceActivity.getDeviceName();
        // 获取设备状态
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceActivity.getDeviceType());
        // 状态无法获取，不下发请求
        if (debug != DebugEnum.ACTIVITY_DEBUG.getCode() && null == deviceStatus) {
            // Activity-debug mode tolerates a missing status; device-debug mode turns it into an
            // exception, and normal mode just skips this pass.
            log.warn("[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceName);
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEVICE_STATUS]: deviceName=%s is null", deviceName));
            }
            return;
        }
        // 设备回调任务执行状态，执行成功，不下发请求
        if (callbackDeviceActivity(debug, deviceActivity, deviceStatus, state)) {
            return;
        }
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        // The configuration must be present here; a null config fails with NullPointerException.
        s7ClientHelper.writeSync(deviceConfig.getIp(), deviceConfig.getPort(), request, deviceConfig);
        log.debug("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceName, deviceActivity.getRequest());
    }

    /**
     * Writes chgIp into the chg_info of every CHARGE step in task_list and stores the
     * re-serialised request back on the activity. The request must contain task_list and each
     * CHARGE step a chg_info, otherwise a NullPointerException follows.
     */
    public void updateChgIp4AgvActivity(String deviceName, String uid, RattletrapDeviceActivity deviceActivity, String chgIp) {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        JSONArray targetArray = (JSONArray) request.get("task_list");
        for (int i = 0; i < targetArray.size(); i++) {
            JSONObject target = targetArray.getJSONObject(i);
            String type = target.getString("type");
            if (Objects.equals(type, "CHARGE")) {
                JSONObject chgInfo = target.getJSONObject("chg_info");
                chgInfo.put("chg_ip", chgIp);
            }
        }
        deviceActivity.setRequest(JSON.toJSONString(request));
        // 更新paladin中执行中的任务
        RattletrapDeviceActivity oldDeviceActivity = ExecutingPaladinDeviceActivityHelper.getOne4Paladin(deviceName, deviceActivity.getDeviceType(), deviceActivity.getUid());
        if (oldDeviceActivity != null) {
            if (Objects.equals(oldDeviceActivity.getCmd_seq(), deviceActivity.getCmd_seq())) {
                ExecutingPaladinDeviceActivityHelper.update2Paladin(deviceActivity);
            }
        }
    }

    /**
     * Returns the address to write into the charge step, or an empty string for no change; only
     * AGV-triggered activities with a CHARGE step can get a value. In 5G mode (mode5g equal to 1)
     * the target is the fixed literal below, returned only when the request holds something else.
     * Otherwise the pile's registered host wins when both addresses are non-empty and differ:
     * current A and registered B give B, current A with no registration gives empty.
     */
    private String getValidChgIp4AgvActivity(RattletrapDeviceActivity deviceActivity) {
        if (!Objects.equals(deviceActivity.getTriggeredType(), "agv")) {
            return "";
        }
        Object mode5g = RattletrapInitHelper.getParam("mode5g");
        JSONObject chgInfo = getChgInfoByAgvActivity(deviceActivity);
        if (null != chgInfo) {
            String chgIp = chgInfo.getString("chg_ip");
            String chgId = chgInfo.getString("chg_id");
            String host = getChgIpByChgId(chgId);
            // mode5g must be numeric text; Integer.parseInt throws NumberFormatException
            // otherwise.
            if (null != mode5g && 1 == Integer.parseInt(mode5g.toString())) {
                // 5G模式下
                return "0.0.0.0".equals(chgIp) ? "" : "0.0.0.0";
            }
            // 非5G模式，充电桩ip变化时才更新
            if (!StringUtil.isEmpty(chgIp) && !StringUtil.isEmpty(host) && !chgIp.equals(host)) {
                return host;
            }
        }
        return "";
    }

    /**
     * Returns the chg_info of the last CHARGE step in task_list, or null when the request parses
     * to null, has no task_list, or has no CHARGE step.
     */
    public JSONObject getChgInfoByAgvActivity(DeviceActivity deviceActivity) {
        JSONObject chgInfo = null;
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        if (request != null && request.containsKey("task_list")) {
            JSONArray targetArray = (JSONArray) request.get("task_list");
            for (int i = 0; i < targetArray.size(); i++) {
                JSONObject target = targetArray.getJSONObject(i);
                String type = target.getString("type");
                if (Objects.equals(type, "CHARGE")) {
                    chgInfo = target.getJSONObject("chg_info");
                }
            }
            return chgInfo;
        }
        return null;
    }

    /**
     * Looks up the charging pile's registration by id and returns its host field, or null when no
     * registration exists.
     */
    public String getChgIpByChgId(String chgId) {
        JSONObject deviceReg = deviceRegReqListener.getChgRegByName(chgId);
        if (null == deviceReg) {
            return null;
        }
        return deviceReg.getString("host");
    }

    /**
     * 执行设备下发的任务请求MQTT协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @throws Exception 异常
     */
    private void doDeviceActivity4Mqtt(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state) throws Exception {
        // A missing status skips this pass in every debug mode, without an exception.
        JSONObject status = DeviceStatusReqListener.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType());
        if (null == status) {
            log.warn("[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceActivity.deviceName);
            return;
        }
        String request = deviceActivity.getRequest();
        JSONObject reqJson = JSON.parseObject(request);
        // 设备回调任务执行状态，执行成功，不下发请求
        if (callbackDeviceActivity(debug, deviceActivity, status, state)) {
            return;
        }
        // 设备已收到该请求，跳过
        if (reqJson.getString("cmd_seq").equals(status.getString("cmd_seq"))) {
            log.trace("[DEVICE_CMD][SKIP]: deviceName={} request={} the device has received the request", deviceActivity.getDeviceName(), request);
            return;
        }
        String topic = RabbitUtil.MqttTopic.getTopic(deviceActivity.getDeviceName(), "device/deviceId/cmd");
        // 下发MQTT消息
        if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
            // Device-debug mode stops before publishing and leaves the state untouched.
            return;
        }
        mqttGateway.sendToMqtt(topic, 0, request);
        log.trace("[MQTT][SEND]: deviceName={} topic={} msg={}", deviceActivity.getDeviceName(), topic, request);
        log.debug("[DEVICE_ACTIVITY][SEND]: deviceName={} taskId={} {}", deviceActivity.getDeviceName(), deviceActivity.getTaskId(), request);
        // 修改设备任务执行状态
        if (TaskStatusLegoEnum.CREATED.getStatus().equals(state.getStatus())) {
            // Only the first send moves CREATED to EXECUTING; resends leave EXECUTING alone, and
            // it is this status that lets callbackDeviceActivity check completion on the next
            // pass.
            state.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
            RattletrapDeviceActivityStateHelper.update(state);
            if ("*".equals(deviceRecordHelper.getDeviceName())) {
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            } else if (deviceActivity.getDeviceName().equals(deviceRecordHelper.getDeviceName())) {
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            }
        }
    }

    /**
     * 执行设备下发的任务请求AMQP协议，暂未实现
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     */
    private void doDeviceActivity4Amqp(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state) {
    }

    /**
     * 执行设备下发的任务请求HTTP协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @throws Exception 异常
     */
    private void doDeviceActivity4Http(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state) throws Exception {
        // The method is upper-cased, so get and GET are treated alike; a null method throws
        // NullPointerException.
        String method = deviceActivity.getMethod().toUpperCase();
        String rsp;
        if (OkHttpMethodEnum.GET.getKey().equals(method)) {
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                return;
            }
            rsp = OkHttpUtil.getInstance(0).doGet(deviceActivity.getUrl());
        } else if (OkHttpMethodEnum.POST.getKey().equals(method)) {
            // 将核心变量进行转换
            JSONObject reqJson = JSONObject.parseObject(deviceActivity.getRequest());
            reqJson = ExecutingRattletrapDeviceActivityHelper.convertCoreVariable(reqJson, deviceActivity);
            String request = JSON.toJSONString(reqJson);
            // Device-debug mode builds the final body, so conversion errors still surface, but
            // sends nothing.
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                return;
            }
            // The POST sends the JSON body with the headers from LotharUtil; the response text is
            // kept for the checks below.
            rsp = OkHttpUtil.getInstance(0).doPostJson(deviceActivity.getUrl(), request, LotharUtil.getHeaders());
        } else {
            // Any other method raises service alarm RA0011 and skips the request; only
            // device-debug mode also throws.
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm("Unknown method:" + deviceActivity.getMethod(), PlatformAlarmEnum.RA0011.getCode());
            log.error("[doDeviceActivity4Http]: Unknown method={}", deviceActivity.getMethod());
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[doDeviceActivity4Http]: deviceName=%s method=%s the method of the HTTP request is unknown", deviceActivity.getDeviceName(), deviceActivity.getMethod()));
            }
            return;
        }
        // A response fastjson cannot parse becomes an exception carrying the raw response text.
        try {
            JSONObject.parseObject(rsp);
        } catch (Exception e) {
            throw new Exception(String.format("[HTTP_REQUEST_FAIL]: deviceName=%s rsp=%s, please check getConfig or server", deviceActivity.getDeviceName(), rsp));
        }
        // The raw response is also left in the thread-local map under rsp for later code on the
        // same thread.
        ThreadLocalUtil.setMapValue("rsp", rsp);
        // The HTTP response itself serves as the device status here, compared with the activity's
        // response through JsonParseUtil.complete.
        callbackDeviceActivity(debug, deviceActivity, JSON.parseObject(rsp), state);
    }

    /**
     * 执行设备下发的任务请求Modbus_TCP协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数
     * @throws Exception 异常
     */
    private void doDeviceActivity4Modbus(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig) throws Exception {
        // An activity whose name contains _RELEASE drops the device's Modbus connection instead of
        // writing; the release happens in every debug mode, and only device-debug mode skips the
        // completion that follows.
        if (deviceActivity.getName().contains("_RELEASE")) {
            TuskModbusClient4TcpMasterHelper.releaseConnection(deviceActivity.getDeviceName());
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                return;
            }
            // 释放连接后回调任务
            callbackDeviceActivity(deviceActivity, state);
        } else {
            // 正常下发请求
            doNormalDeviceActivity4Modbus(debug, deviceActivity, state, deviceConfig);
        }
    }

    /**
     * DeviceActivity 回调
     *
     * @param deviceActivity 任务内容
     * @param state          回调状态实例
     */
    private void callbackDeviceActivity(RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state) {
        // Moves an EXECUTING state to COMPLETED and stores it; any other status is left unchanged,
        // so calling it again, or for a task never sent, does nothing.
        if (TaskStatusLegoEnum.EXECUTING.getStatus().equals(state.getStatus())) {
            state.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
            RattletrapDeviceActivityStateHelper.update(state);
            if ("*".equals(deviceRecordHelper.getDeviceName())) {
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][COMPLETED]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            } else if (deviceActivity.getDeviceName().equals(deviceRecordHelper.getDeviceName())) {
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][COMPLETED]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            }
        }
    }

    /**
     * 执行设备下发的任务请求Modbus_TCP协议，写入与设备状态不一致的寄存器
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数
     * @throws Exception 异常
     */
    private void doNormalDeviceActivity4Modbus(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig) throws Exception {
        // Writes each request entry to its own register, skipping entries whose value already
        // matches the status field parsed from that register. Request keys are register addresses;
        // values are decimal or 0x-prefixed hex numbers.
        String deviceName = deviceActivity.getDeviceName();
        // 获取设备状态
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceActivity.getDeviceType());
        if (debug != DebugEnum.ACTIVITY_DEBUG.getCode() && null == deviceStatus) {
            // Activity-debug mode tolerates a missing status; the writes below then run without
            // any skipping.
            log.warn("[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceName);
            // 测试模式
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEVICE_STATUS]: deviceName=%s device status is null, device hasn't report status normally", deviceName));
            }
            return;
        }
        // 设备回调任务执行状态，执行成功，不下发请求
        if (callbackDeviceActivity(debug, deviceActivity, deviceStatus, state)) {
            return;
        }
        // The config is required from here on, even for AGV-triggered tasks that reached this
        // point without one.
        Assert.notNull(deviceConfig, "[DEVICE_CONFIG]: deviceName={} is null", deviceName);
        // 获取PLC起始地址
        int startAddress = getAddress(deviceConfig.getStartingAddr());
        // 获取解析的内容
        JSONObject statusParse = JSON.parseObject(deviceConfig.getStatusParse()).getJSONObject("status");
        // 获取设备请求参数
        JSONObject reqJson = JSON.parseObject(deviceActivity.getRequest());
        // 遍历请求参数，逐个地址写入
        Map<String, Object> reqMap = reqJson.getInnerMap();
        // Entries are written in the request object's key order, one synchronous write per entry.
        for (Map.Entry<String, Object> entry : reqMap.entrySet()) {
            int address = getAddress(entry.getKey());
            String value = String.valueOf(entry.getValue());
            int request;
            // Values use the notation of getAddress without its D form: 0x1F becomes 31, and 31
            // stays 31.
            if (value.contains("0x")) {
                request = Integer.parseInt(value.split("0x")[1], 16);
            } else {
                request = Integer.parseInt(value);
            }
            // 测试设备
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                // Device-debug mode still parses every address and value, so bad input is
                // reported, but writes nothing; the state below is still advanced.
                continue;
            }
            String key = null;
            // address减去startAddress是对应的状态参数，使用registers[?]匹配相应的状态参数
            int i = address - startAddress;
            // The status-parse config maps each status key to text such as registers[n]; with a
            // starting address of 0x10 (16) and request key 18 the offset is 2, so the status key
            // mapped to registers[2] is the one compared.
            for (Map.Entry<String, Object> statusParseEntry : statusParse.entrySet()) {
                String register = "registers[" + i + "]";
                if (statusParseEntry.getValue().equals(register)) {
                    key = statusParseEntry.getKey();
                    break;
                }
            }
            // 若request与设备状态相等，无需下发请求
            if (null != key && null != deviceStatus && Objects.equals(deviceStatus.getInteger(key), request)) {
                // A register with no status mapping, or whose status value differs, is written;
                // only an equal integer skips the write.
                continue;
            }
            // A fresh command is built from the config for each entry, then given its address and
            // value and sent to the device's ip:port.
            TuskPlcCmd tuskPlcCmd = tuskPlcCmdHelper.getTuskPlcCmd(deviceConfig);
            tuskPlcCmd.setAddress(String.valueOf(address));
            tuskPlcCmd.setValue(request);
            tuskPlcCmdHelper.writeSync(deviceConfig.getIp() + ":" + deviceConfig.getPort(), tuskPlcCmd);
            log.trace("[DEVICE_ACTIVITY][REQUEST]: deviceName={} address={} request={}", deviceName, address, request);
        }
        // 修改设备任务执行状态
        if (TaskStatusLegoEnum.CREATED.getStatus().equals(state.getStatus())) {
            state.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
            RattletrapDeviceActivityStateHelper.update(state);
            log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
        }
    }

    /**
     * Parses a register address: text containing 0x is hex after the first 0x, text containing D
     * is decimal after the first D, anything else plain decimal. The hex test comes first, so 0xD0
     * gives 208, D100 gives 100 and 40 gives 40; other text, a lowercase d100 included, throws
     * NumberFormatException.
     */
    public static int getAddress(String configAddress) {
        int address;
        if (configAddress.contains("0x")) {
            address = Integer.parseInt(configAddress.split("0x")[1], 16);
        } else if (configAddress.contains("D")) {
            address = Integer.parseInt(configAddress.split("D")[1]);
        } else {
            address = Integer.parseInt(configAddress);
        }
        return address;
    }

    /**
     * 执行设备下发的任务请求TCP协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数
     * @param heartbeat      是否为心跳包
     * @throws Exception 异常
     */
    private void doDeviceActivity4Tcp(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig, boolean heartbeat) throws Exception {
        // Sends one request over the device's TCP channel. With heartbeat set it skips the
        // completion check and leaves the state alone, which is why autoSendLiftHB can pass a
        // throwaway state.
        String deviceName = deviceActivity.getDeviceName();
        ChannelHandlerContext ctx = ChannelHelper.getTcpChannel(deviceName, deviceConfig);
        // A missing channel stops the send through this assertion; in device-debug mode
        // invalidChannel throws first.
        Assert.isFalse(invalidChannel(debug, ctx, deviceName), "[INVALID_CHANNEL]: deviceName={} channel is invalid, please check device or network", deviceName);
        // 获取设备状态
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceConfig.getType());
        // 状态无法获取，不下发请求
        if (null == deviceStatus) {
            // Unlike the UDP and Modbus paths, status is looked up by the configured type, and a
            // missing status skips the send even in activity-debug mode.
            log.warn("[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceName);
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEVICE_STATUS]: deviceName=%s device status is null, device hasn't report status normally", deviceName));
            }
            return;
        }
        JSONObject reqJson = JSON.parseObject(deviceActivity.getRequest());
        // 心跳包不判断设备是否已完成任务
        if (!heartbeat) {
            // 设备回调任务执行状态，执行成功，不下发请求
            if (callbackDeviceActivity(debug, deviceActivity, deviceStatus, state)) {
                return;
            }
        }
        // 根据请求格式封装，字节码的封装
        if (reqJson.containsKey("bytes")) {
            // bytes form: a list of numeric strings, decimal or 0x hex, each cut to its low 8
            // bits, so 0x1FF becomes 0xFF and 300 becomes 44; a non-string element throws
            // ClassCastException.
            JSONArray jsonArray = (JSONArray) reqJson.get("bytes");
            byte[] request = new byte[jsonArray.size()];
            int count = 0;
            for (Object o : jsonArray) {
                String value = (String) o;
                int res;
                // 16进制
                if (value.contains("0x")) {
                    res = Integer.parseInt(value.split("0x")[1], 16);
                } else {
                    res = Integer.parseInt(value);
                }
                request[count] = (byte) (res & 0xFF);
                ++count;
            }
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(request);
            // 测试设备
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                // Device-debug mode builds the frame, so malformed input still fails, but writes
                // nothing and returns before any state change.
                return;
            }
            ctx.writeAndFlush(byteBuf);
            log.trace("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceName, jsonArray.toString());
        } else if (reqJson.containsKey("char")) {
            // char form: the strings are joined and encoded with the platform default charset, as
            // String.getBytes() without arguments does.
            JSONArray jsonArray = (JSONArray) reqJson.get("char");
            StringBuilder s = new StringBuilder();
            for (Object o : jsonArray) {
                s.append((String) o);
            }
            String request = s.toString();
            byte[] bytes = request.getBytes();
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            // 测试设备
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                return;
            }
            ctx.writeAndFlush(byteBuf);
            log.debug("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceName, request);
        } else {
            // 默认根据json的请求格式
            String request = JSON.toJSONString(reqJson);
            byte[] bytes = request.getBytes();
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            // 测试设备
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                return;
            }
            ctx.writeAndFlush(byteBuf);
            log.trace("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceName, request);
        }

        // 修改设备任务执行状态
        // 心跳包不修改设备任务执行状态
        if (!heartbeat) {
            // The first real send moves CREATED to EXECUTING; heartbeats never change the state.
            if (TaskStatusLegoEnum.CREATED.getStatus().equals(state.getStatus())) {
                state.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
                RattletrapDeviceActivityStateHelper.update(state);
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            }
        }
    }

    /**
     * Decides whether the device has finished the activity and, if so, completes its state; true
     * tells the caller not to send again. A CREATED state means nothing has been sent yet, so
     * false lets the caller send. An activity without an expected response counts as finished as
     * soon as its state is past CREATED.
     */
    private boolean callbackDeviceActivity(int debug, RattletrapDeviceActivity deviceActivity, JSONObject deviceStatus, RattletrapDeviceActivityState state) throws Exception {
        // 测试设备
        if (debug == DebugEnum.ACTIVITY_DEBUG.getCode()) {
            return false;
        }
        // 任务创建,状态需要为执行中，才可以进行设备结果判断
        if (TaskStatusLegoEnum.CREATED.getStatus().equals(state.getStatus())) {
            return false;
        }
        // 判断设备任务是否执行成功
        if (null != deviceActivity.getResponse() && !JsonParseUtil.complete(deviceStatus, JSON.parseObject(deviceActivity.getResponse()))) {
            // 测试模式
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                // Device-debug mode reports an unmet expectation as an exception instead of
                // waiting for a later pass.
                throw new Exception(String.format("[DEVICE_ACTIVITY][CALLBACK]: deviceName=%s the device hasn't completed the request, the device activity can't' callback", deviceActivity.getDeviceName()));
            }
            return false;
        }
        // 测试模式
        if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
            // Device-debug mode stops once the expectation is met, verifying completion without
            // recording it.
            return false;
        }
        // 判断是否需要释放电梯控制权
        if (needReleaseEleControl(deviceActivity, deviceStatus)) {
            // An elevator controller that has met its CLOSE expectation but still holds control
            // gets a RELEASE over its UDP channel and stays open; a later pass completes it once
            // the status reports UnControl.
            releaseEleControl(ChannelHelper.udpMap.get(deviceActivity.getDeviceName()), deviceActivity);
            return false;
        }
        // 回调任务
        callbackDeviceActivity(deviceActivity, state);
        return true;
    }


    /**
     * 执行设备下发的任务请求UDP协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数
     * @throws Exception 可能抛出的异常
     */
    private void doDeviceActivity4Udp(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig) throws Exception {
        // Datagram path for UDP and IO devices, including the elevator handshakes. Each elevator
        // step returns right after sending its own datagram, so the activity request itself goes
        // out only when no step was needed. Completion is checked before the control test, so a
        // controller already released after CLOSE is completed rather than made to apply again.
        String deviceName = deviceActivity.getDeviceName();
        ChannelVo channelVo = ChannelHelper.getUdpChannel(deviceName, deviceConfig);
        Assert.isFalse(invalidChannel(debug, channelVo, deviceName), "[INVALID_CHANNEL]: deviceName={} channel is invalid, please check device or network", deviceName);
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceActivity.getDeviceType());
        // 状态无法获取，不下发请求
        // 电梯转发设备不校验
        if (debug != DebugEnum.ACTIVITY_DEBUG.getCode() && null == deviceStatus && !DeviceTypeEnum.ELEVATOR_FORWARD.getValue().equals(deviceActivity.getDeviceType())) {
            // Elevator-forward devices may run without any status; every other type needs one
            // unless in activity-debug mode.
            log.warn("[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceName);
            // 测试模式
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEVICE_STATUS]: deviceName=%s device status is null, device hasn't report status normally", deviceName));
            }
            return;
        }
        // 电梯转发设备除外
        if (!DeviceTypeEnum.ELEVATOR_FORWARD.getValue().equals(deviceActivity.getDeviceType())) {
            // 设备回调任务执行状态，执行成功，不下发请求
            if (callbackDeviceActivity(debug, deviceActivity, deviceStatus, state)) {
                return;
            }
        }
        // 电梯关门校验
        if (completeCloseEleDoor(deviceActivity, deviceStatus)) {
            // A CLOSE on a controller whose status already meets the expected response sends
            // nothing more; this also covers the pass on which a RELEASE was just sent.
            return;
        }
        // 电梯控制权校验
        if (needGetEleControl(deviceActivity, deviceStatus)) {
            // Controllers and doors must be InControl before anything else is sent; a missing
            // control_state also triggers an APPLY.
            getEleControl(channelVo, deviceActivity);
            return;
        }
        // 关电梯门判断
        if (needCloseEleDoor(deviceActivity, deviceStatus)) {
            // Closing the door takes precedence over the MOVE request itself.
            closeEleDoor(channelVo, deviceActivity);
            return;
        }
        // 正常设备请求
        JSONObject requestJson = JSON.parseObject(deviceActivity.getRequest());
        // 测试设备
        if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
            // Device-debug mode has passed every check at this point, sends nothing and leaves the
            // state untouched.
            return;
        }
        // 避免机器人下重复的指令.AGV类型设备判断
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceActivity.getDeviceType()) && requestJson.getString("cmd_seq").equals(deviceStatus.getString("cmd_seq"))) {
            // An AGV already reporting this cmd_seq has the command, so it is not sent again.
            log.trace("[DEVICE_CMD][SKIP]: deviceName={} cmd={}", deviceActivity.getDeviceName(), deviceActivity.getRequest());
            return;
        }
        // 针对IO设备类型的请求重新封装
        if (ProtocolTypeEnum.IO.getType().equals(deviceActivity.getProtocol())) {
            // IO requests are re-addressed as CONTROL messages with the numeric device id and the
            // IO device type; a non-numeric device id throws NumberFormatException.
            requestJson.put("msg_type", DeviceMsgTypeEnum.CONTROL.getDevice());
            requestJson.put("id", Integer.parseInt(deviceActivity.getDeviceId()));
            requestJson.put("dev_type", DeviceTypeEnum.IO_DEVICE.getValue());
        }
        // 组装调用链span
        TuskDapperSpan tuskDapperSpan = rattletrapGoogleDapperUtil.getTuskDapperSpan("sendDeviceCmd", "", null);
        TuskDapperAnnotation tuskDapperAnnotation = rattletrapGoogleDapperUtil.getTuskDapperAnnotation(TuskDapperAnnotationNameEnum.CLIENT_START.getKey());
        tuskDapperSpan.getTuskAnnotations().add(tuskDapperAnnotation);
        JSON.parseObject(JSON.toJSONString(tuskDapperSpan));
        // 下发设备请求
        String request = JSON.toJSONString(requestJson);
        // The request goes out as UTF-8 JSON to the sender address stored with the channel.
        channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(request, CharsetUtil.UTF_8), channelVo.getSender()));
        log.trace("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceName, request);
        // 修改设备任务执行状态
        if (TaskStatusLegoEnum.CREATED.getStatus().equals(state.getStatus())) {
            // The first send moves CREATED to EXECUTING so later passes check completion instead
            // of only resending.
            state.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
            RattletrapDeviceActivityStateHelper.update(state);
            if ("*".equals(deviceRecordHelper.getDeviceName())) {
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            } else if (deviceName.equals(deviceRecordHelper.getDeviceName())) {
                state.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
                RattletrapDeviceActivityStateHelper.update(state);
                log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
            }
        }
    }

    /**
     * True for an elevator controller whose request has msg_type CLOSE while the status shows any
     * control state other than UnControl, a missing state included.
     */
    private boolean needReleaseEleControl(DeviceActivity deviceActivity, JSONObject deviceStatus) {
        if (ELE_CONTROL_TYPE.contains(deviceActivity.getDeviceType()) && StringUtil.isNotEmpty(deviceActivity.getRequest())) {
            JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
            if (StringUtil.equals(request.getString("msg_type"), "CLOSE") &&
                    !StringUtil.equals(deviceStatus.getString("control_state"), "UnControl")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a controller's CLOSE request whose expected response is met by the status; a
     * CLOSE without an expected response returns false.
     */
    private boolean completeCloseEleDoor(DeviceActivity deviceActivity, JSONObject deviceStatus) throws Exception {
        if (!ELE_CONTROL_TYPE.contains(deviceActivity.getDeviceType())) {
            return false;
        }
        if (null != deviceActivity.getRequest() && StringUtil.equals(JSON.parseObject(deviceActivity.getRequest()).getString("msg_type"), "CLOSE")) {
            if (null != deviceActivity.getResponse() && JsonParseUtil.complete(deviceStatus, JSON.parseObject(deviceActivity.getResponse()))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True for controllers and doors unless the status reports control_state InControl.
     */
    private boolean needGetEleControl(DeviceActivity deviceActivity, JSONObject deviceStatus) {
        if (!ELE_CONTROL_TYPE.contains(deviceActivity.getDeviceType()) && !ELE_DOOR_TYPE.contains(deviceActivity.getDeviceType())) {
            return false;
        }
        return !StringUtil.equals(deviceStatus.getString("control_state"), "InControl");
    }

    /**
     * APPLY asks for control, always typed ELEVATOR-CONTROL and addressed by the numeric device
     * id; a non-numeric id throws NumberFormatException.
     */
    private void getEleControl(ChannelVo channelVo, DeviceActivity deviceActivity) {
        JSONObject request = new JSONObject();
        request.put("msg_type", "APPLY");
        request.put("dev_type", "ELEVATOR-CONTROL");
        request.put("id", Integer.parseInt(deviceActivity.getDeviceId()));
        channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(request.toJSONString(), CharsetUtil.UTF_8), channelVo.getSender()));
        log.debug("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceActivity.getDeviceName(), request);
    }

    /**
     * 电梯门设备的MOVE请求中，AGV已在电梯内且门0已打开时，需要关闭电梯门
     *
     * @param deviceActivity 设备任务
     * @param deviceStatus   电梯门设备状态
     * @return true 需要关门
     */
    public boolean needCloseEleDoor(DeviceActivity deviceActivity, JSONObject deviceStatus) {
        if (ELE_DOOR_TYPE.contains(deviceActivity.getDeviceType())) {
            JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
            // Without an AGV number on the activity there is no AGV to check, so no close is
            // requested.
            String agvNo = deviceActivity.getAgvNo();
            if (StringUtil.isEmpty(agvNo)) {
                return false;
            }
            JSONObject agvStatus = DeviceStatusReqListener.getByAgvNo(agvNo);
            if (ObjectUtil.isNotNull(agvStatus)) {
                // b_in_ele equal to 1 marks the AGV as inside the elevator; a status without that
                // field makes the Integer unboxing throw NullPointerException.
                if (StringUtil.equals(request.getString("msg_type"), "MOVE") && agvStatus.getInteger("b_in_ele") == 1) {
                    return StringUtil.equals(deviceStatus.getString("doorStat0"), "OPENED");
                }
            }
        }
        return false;
    }

    /**
     * Closes door 0 only, sent as an ELEVATOR-CONTROL message even when the activity belongs to a
     * door device.
     */
    private void closeEleDoor(ChannelVo channelVo, DeviceActivity deviceActivity) {
        JSONObject request = new JSONObject();
        request.put("msg_type", "CLOSE");
        request.put("dev_type", "ELEVATOR-CONTROL");
        request.put("id", Integer.parseInt(deviceActivity.getDeviceId()));
        request.put("door", new int[]{0});
        channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(request.toJSONString(), CharsetUtil.UTF_8), channelVo.getSender()));
        log.debug("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceActivity.getDeviceName(), request);
    }

    /**
     * RELEASE gives up control and mirrors APPLY in type and id.
     */
    private void releaseEleControl(ChannelVo channelVo, DeviceActivity deviceActivity) {
        JSONObject request = new JSONObject();
        request.put("msg_type", "RELEASE");
        request.put("dev_type", "ELEVATOR-CONTROL");
        request.put("id", Integer.parseInt(deviceActivity.getDeviceId()));
        channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(request.toJSONString(), CharsetUtil.UTF_8), channelVo.getSender()));
        log.debug("[DEVICE_ACTIVITY][REQUEST]: deviceName={} request={}", deviceActivity.getDeviceName(), request);
    }

    /**
     * 判断对应设备的channel是否已建立
     *
     * @param debug      调试模式
     * @param channel    已知协议的channel
     * @param deviceName 设备名
     * @return true channel无效、false channel有效
     * @throws Exception 异常
     */
    private boolean invalidChannel(int debug, Object channel, String deviceName) throws Exception {
        // Only null counts as invalid; a channel object that exists is accepted whatever its
        // connection state.
        if (null == channel) {
            log.warn("[CHANNEL]: deviceName={} channel is null", deviceName);
            // 测试模式
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[CHANNEL]: deviceName=%s channel is null, can't send request to device", deviceName));
            }
            return true;
        }
        return false;
    }

    /**
     * 执行设备下发的任务请求 FINS_TCP协议
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务请求参数
     * @param state          设备任务执行状态
     * @param deviceConfig   设备配置参数,用于根据协议的请求实现
     */
    private void doDeviceActivity4FinsTcp(int debug, RattletrapDeviceActivity deviceActivity, RattletrapDeviceActivityState state, DeviceConfig deviceConfig) throws Exception {
        // Writes each request entry as one FINS write to an Omron device, reusing one command
        // object whose name is the device's ip:port and whose client node is the configured device
        // id.
        String deviceName = deviceActivity.getDeviceName();
        // 获取设备状态
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceActivity.getDeviceType());
        // 状态无法获取，不下发请求
        if (debug != DebugEnum.ACTIVITY_DEBUG.getCode() && null == deviceStatus) {
            log.warn("[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceName);
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEVICE_STATUS]: deviceName=%s device status is null, device hasn't report status normally", deviceName));
            }
            return;
        }
        // 设备回调任务执行状态，执行成功，不下发请求
        if (callbackDeviceActivity(debug, deviceActivity, deviceStatus, state)) {
            return;
        }
        // 获取设备请求参数
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        OmRonCmd omRonCmd = new OmRonCmd();
        String host = deviceConfig.getIp() + ":" + deviceConfig.getPort();
        // 使用ip:port作为设备名
        omRonCmd.setDeviceName(host);
        omRonCmd.setIp(deviceConfig.getIp());
        omRonCmd.setPort(deviceConfig.getPort());
        omRonCmd.setClientNode(deviceConfig.getDeviceId());
        // Keys are PLC addresses passed on unchanged; values must be JSON integers that fastjson
        // holds as Integer, so quoted or fractional values throw ClassCastException.
        for (Map.Entry<String, Object> entry : request.entrySet()) {
            String address = entry.getKey();
            Integer value = (Integer) entry.getValue();
            // 测试设备
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                // Device-debug mode skips every write but still moves the state to EXECUTING
                // below.
                continue;
            }
            // 将请求的参数封装
            omRonCmd.setAddress(address);
            omRonCmd.setValue(value);
            // 调用欧姆龙客户端请求设备
            Map<String, String> map = omRonCmdHelper.writeSingleSync(deviceConfig.getIp(), deviceConfig.getPort(), omRonCmd);
            // 更新ThreadLocal
            updateThreadLocalMap(request);
            // 写入失败时不再继续
            if (!ObjectUtil.isEmpty(map.get("error"))) {
                // On a write error the remaining entries are skipped and the state keeps its
                // status, so a CREATED task is sent again on the next pass while entries already
                // written stay written.
                return;
            }
            log.debug("[DEVICE_ACTIVITY][REQUEST]: deviceName={} address={} request={}", deviceName, address, deviceActivity.getRequest());
        }
        // 修改设备任务执行状态
        if (TaskStatusLegoEnum.CREATED.getStatus().equals(state.getStatus())) {
            state.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
            RattletrapDeviceActivityStateHelper.update(state);
            log.debug("[RATTLETRAP_DEVICE_ACTIVITY][EXECUTING]: deviceName={} cmdSeq={}", state.getDeviceName(), state.getCmdSeq());
        }
    }

    /**
     * 更新本地线程中地址信息
     *
     * @param request 写入的地址与值
     */
    private void updateThreadLocalMap(JSONObject request) {
        // Appends address/value pairs, numbered from 1 in key order, to the device_info entry of
        // the thread-local map; with no map it does nothing. It is called after every single write
        // with the whole request, so a two-entry request appends its two pairs twice.
        Map<String, String> map = ThreadLocalUtil.get();
        if (ObjectUtil.isNotNull(map)) {
            StrBuilder res = new StrBuilder(map.get("device_info"));
            Set<String> keys = request.keySet();
            int i = 1;
            for (String key : keys) {
                res.append(" address" + i + "=" + key);
                res.append(" value" + i + "=" + request.get(key));
                i++;
            }
            map.put("device_info", res.toString());
        }
    }


    public void doCallbackDeviceActivity() throws Exception {

    }

    /**
     * 回调业务系统 lothar devicerequest
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务
     */
    private void doCallbackDeviceActivity2Lothar(int debug, RattletrapDeviceActivity deviceActivity) {
        // 测试设备
        if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
            return;
        }
        // Only a success code marks the activity completed and removes it from the local executing
        // list; a null or failed result leaves it there.
        HttpResult result = LotharHelper.callbackDeviceActivity(deviceActivity);
        if (result != null && ResultEnum.SUCCESS.getCode().equals(result.getCode())) {
            deviceActivity.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
            ExecutingRattletrapDeviceActivityHelper.deleteByDeviceNameAndDeviceTypeAndUid(deviceActivity.getDeviceName(), deviceActivity.getDeviceType(), deviceActivity.getUid());
            log.debug("[DEVICE_ACTIVITY][COMPLETE]: deviceName={} uid={} {}", deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity);
        }
    }

    /**
     * 回调业务系统 paladin 区域状态
     *
     * @param debug          调试模式
     * @param deviceActivity 设备任务
     */
    private void doCallbackAreaDeviceActivity2Paladin(int debug, RattletrapDeviceActivity deviceActivity) throws Exception {
        // Reports a Merlin area status for the activity's area on the floor given by the config's
        // mapZ, or 1 when mapZ is unset.
        String deviceName = deviceActivity.deviceName;
        String deviceType = deviceActivity.deviceType;
        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceName, deviceType);
        // A missing config raises alarm RD0010 with a readable message, while a found config
        // clears that alarm, so the alarm follows the latest lookup.
        if (null == deviceConfig) {
            String msg = "找不到设备名称" + deviceName + "设备类型" + deviceType + "的配置信息";
            JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0010.getCode(), deviceActivity.getTaskId(), deviceActivity.getName(), msg);
            deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceName, deviceType, deviceAlarm);
            log.error("[DEVICE_CONFIG]: deviceName={} is null", deviceName);
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEVICE_CONFIG]: deviceName=%s is null", deviceName));
            }
            return;
        } else {
            deviceAlarmReqListener.removeDeviceAlarm("rattletrap", deviceName, deviceType, PlatformAlarmEnum.RD0010.getCode());
        }
        MerlinAreaStatusDto merlinAreaStatusDto = new MerlinAreaStatusDto();
        // Only an _APPLY_ENTRY activity makes the area passable; _NOTICE_LEAVE and every other
        // name mark it impassable.
        if (deviceActivity.getName().contains("_APPLY_ENTRY")) {
            merlinAreaStatusDto.setSts(PaladinConstant.AreaStatus.PASSABLE);
        } else if (deviceActivity.getName().contains("_NOTICE_LEAVE")) {
            merlinAreaStatusDto.setSts(PaladinConstant.AreaStatus.IMPASSABLE);
        } else {
            merlinAreaStatusDto.setSts(PaladinConstant.AreaStatus.IMPASSABLE);
        }
        merlinAreaStatusDto.setCmd_seq(deviceActivity.cmd_seq);
        HttpResult result = PaladinHelper.callbackMerlinAreaStatus(null == deviceConfig.getMapZ() ? 1 : deviceConfig.getMapZ(), JSON.toJSONString(merlinAreaStatusDto), debug, deviceActivity.getAreaCode());
        // 回调成功且非测试模式时完成任务
        if ((result != null && !ResultEnum.ERROR.getCode().equals(result.getCode())
                && debug != DebugEnum.DEVICE_DEBUG.getCode())) {
            // Completion needs a non-null result without the error code and a mode other than
            // device-debug; device-debug mode only checks, turning a null or error result into an
            // exception, while other modes ignore such results.
            completeDeviceActivity(deviceActivity);
        } else if (result == null) {
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEBUG_DEVICE][ACTIVITY_CALLBACK]: deviceName=%s  %s callbackMerlinAreaStatus returns null", deviceName, merlinAreaStatusDto));
            }
        } else if (ResultEnum.ERROR.getCode().equals(result.getCode())) {
            // 测试模式
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new Exception(String.format("[DEBUG_DEVICE][ACTIVITY_CALLBACK]: deviceName=%s  %s callbackMerlinAreaStatus failed", deviceName, merlinAreaStatusDto));
            }
        }
    }

    /**
     * Marks the activity completed and deletes the stored entry for its name, type and uid only if
     * none exists or it has the same uuid, so a newer activity stored under the same key survives.
     */
    private void completeDeviceActivity(RattletrapDeviceActivity deviceActivity) {
        deviceActivity.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
        DeviceActivity oldDeviceActivity = ExecutingRattletrapDeviceActivityHelper.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType(), deviceActivity.getUid());
        if (null == oldDeviceActivity || oldDeviceActivity.getUuid().equals(deviceActivity.getUuid())) {
            ExecutingRattletrapDeviceActivityHelper.deleteByDeviceNameAndDeviceTypeAndUid(deviceActivity.getDeviceName(), deviceActivity.getDeviceType(), deviceActivity.getUid());
            log.debug("[DEVICE_ACTIVITY][COMPLETE]: deviceName={} uid={} {}", deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity);
        }
    }

    /**
     * Runs the alarm-report chain once per key: a key without a service type runs once per report
     * mode, report_mode being overwritten each time, while a key with one runs only in UN_CONFIRM
     * mode. An exception from any chain stops the remaining keys.
     */
    public void runReportAlarm() throws Exception {
        Set<String> keySet = AlarmReportHelper.getKeySet();
        for (String key : keySet) {
            RattletrapDeviceChain alarmReportChain = createAlarmReportChain(key);
            String serviceType = (String) alarmReportChain.getInputParamMap().get("service_type");
            if (StringUtil.isEmpty(serviceType)) {
                for (AlarmReportChainModeEnum value : AlarmReportChainModeEnum.values()) {
                    alarmReportChain.getInputParamMap().put("report_mode", value.getValue());
                    rattletrapLiteFlowService.executeBusiness(alarmReportChain);
                }
            } else {
                rattletrapLiteFlowService.executeBusiness(alarmReportChain);
            }
        }
    }

    /**
     * Splits the key on colons: three parts are service type, device type and device name, as in
     * S:T:N; any other count takes the first two parts as type and name with an empty service
     * type, so T:N works, a four-part key drops everything after its second part, and a key
     * without a colon throws ArrayIndexOutOfBoundsException.
     */
    private static RattletrapDeviceChain createAlarmReportChain(String key) {
        String[] sourceAndDeviceInfo = key.split(":");
        String tuskServiceType;
        String deviceType;
        String deviceName;
        // key=tuskServiceType:DeviceType:deviceName
        if (sourceAndDeviceInfo.length == 3) {
            tuskServiceType = sourceAndDeviceInfo[0];
            deviceType = sourceAndDeviceInfo[1];
            deviceName = sourceAndDeviceInfo[2];
        } else {
            // key=DeviceType:deviceName
            tuskServiceType = "";
            deviceType = sourceAndDeviceInfo[0];
            deviceName = sourceAndDeviceInfo[1];
        }
        RattletrapDeviceChain alarmChain = new RattletrapDeviceChain();
        alarmChain.setChainId("doAlarmReportChainLoader");
        alarmChain.setDeviceType(deviceType);
        alarmChain.setDeviceName(deviceName);
        alarmChain.getInputParamMap().put("service_type", tuskServiceType);
        alarmChain.getInputParamMap().put("report_mode", AlarmReportChainModeEnum.UN_CONFIRM.getValue());
        return alarmChain;
    }

    /**
     * 为TCP协议设备发送心跳包
     */
    public void autoSendLiftHB() throws Exception {
        // Stored configs are serialised again into DeviceConfig objects; only TCP devices with an
        // activity whose name contains HEARTBEAT get a heartbeat, the first such activity being
        // sent in normal mode with a throwaway state. A failing device is logged and the loop
        // moves on.
        List configList = DeviceConfigHelper.getList();
        for (Object o : configList) {
            DeviceConfig deviceConfig = JSON.parseObject(JSON.toJSONString(o), DeviceConfig.class);
            List<DeviceActivity> deviceActivityList = deviceConfig.getDeviceActivityList();
            if (!ProtocolTypeEnum.TCP.getType().equals(deviceConfig.getProtocol())) {
                continue;
            }
            DeviceActivity deviceActivity = deviceActivityList.stream().filter(activity -> activity.getName().contains(DeviceActivityRunner.HEARTBEAT)).findFirst().orElse(null);
            if (null == deviceActivity) {
                continue;
            }
            try {
                doDeviceActivity4Tcp(DebugEnum.NORMAL.getCode(), JSON.parseObject(JSON.toJSONString(deviceActivity), RattletrapDeviceActivity.class), new RattletrapDeviceActivityState(), deviceConfig, true);
            } catch (Exception e) {
                LoggerUtil.logError("autoSendLiftHB", e);
            }
        }
    }

    public void updateEleInfo() throws Exception {
        // The ele_device_list parameter is a JSON list of lists; each inner list gets its own
        // LiteFlow chain on the common pool and join waits for all of them. Failures are logged
        // per list and never reach the caller; an absent parameter does nothing.
        Object o = RattletrapInitHelper.getParam("ele_device_list");
        if (ObjectUtil.isNull(o)) {
            return;
        }
        List<List<String>> lists = JSON.parseObject(o.toString(), new TypeReference<List<List<String>>>() {
        });
        CompletableFuture.allOf(lists.stream().map(list -> CompletableFuture.runAsync(() -> {
            try {
                RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
                deviceChain.getInputParamMap().put("ele_device_list", list);
                deviceChain.setChainId("doUpdateEleInfoChainLoader");
                List<JSONObject> resList4DoUpdateEleInfoChain = rattletrapLiteFlowService.executeBusiness(deviceChain);
                List<JSONObject> resList = RattletrapLiteFlowHelper.getResList4Log(resList4DoUpdateEleInfoChain);
                log.trace("[DEVICE_CHAIN]: chainId={}  res={}", deviceChain.getChainId(), JSON.toJSONString(resList));
            } catch (Exception e) {
                log.error("[UPDATE_ELE_INFO]: list={} error={}", list, e.getMessage());
            }
        })).toArray(CompletableFuture[]::new)).join();
    }
}
