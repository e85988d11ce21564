/*
 * Turns a device status report carried by the LiteFlow chain into a status record and writes it to
 * Redis hashes through the Paladin Lettuce client. processIf validates the request data and hands
 * the chain to run on the Spring-managed bean. run reads device_status from the chain's input
 * params. It also reads the device group and the client from results that earlier steps stored in
 * the shared tusk step map. It then picks the AGV or the charger conversion; AGVs also get a
 * command-status record. Input and output params are recorded back into the step map under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.device.enums.MerlinDeviceStatusEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DefaultDeviceCmdConfig;
import com.melrerel.rattletrap.config.DefaultDeviceStatusConfig;
import com.melrerel.rattletrap.config.enums.AgvStatusEnum;
import com.melrerel.rattletrap.config.enums.ChgErrStatusEnum;
import com.melrerel.rattletrap.config.enums.ChgModeEnum;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.lothar.DeviceGroupHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新设备状态至paladin
 */
@LiteflowComponent(id = UpdateDeviceStatus2PaladinCmp.CMP_ID, name = UpdateDeviceStatus2PaladinCmp.CMP_NAME)
public class UpdateDeviceStatus2PaladinCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(UpdateDeviceStatus2PaladinCmp.class);

    public static final String CMP_ID = "updateDeviceStatus2PaladinCmp";
    public static final String CMP_NAME = "更新设备状态至paladin";


    @Override
    public boolean processIf() throws Exception {
        String nodeId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(nodeId, requestData);
        // The call goes through the container-managed bean instead of this instance. The cast
        // assumes the request data is a RattletrapDeviceChain, and requireNonNull fails fast if no
        // bean is found.
        return Objects.requireNonNull(SpringContextUtil.getBean(UpdateDeviceStatus2PaladinCmp.class))
            .run((RattletrapDeviceChain) requestData);
    }

    /**
     * Returns true whenever it completes, and every failure path throws. The if-node therefore
     * never receives false from here.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // 处理stepMap
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 处理inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The cast throws ClassCastException if the stored value is not a JSONObject. A missing
        // key yields null, which the check below turns into an exception.
        JSONObject deviceStatus = (JSONObject) deviceChain.getInputParamMap().get("device_status");
        if (null == deviceStatus) {
            String msg = String.format("cmpName=%s deviceName=%s deviceStatus is nonexistent",
                CMP_NAME, deviceChain.getDeviceName());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_status", deviceStatus);
        // 配置组
        JSONObject deviceGroup = RattletrapLiteFlowHelper
            .getDeviceGroup(deviceChain.getChainId(), "getDeviceGroupByDeviceTypeAndDeviceNameCmp",
                deviceChain.getTuskCmpStepMap());
        // deviceGroup may be null here and is recorded as is.
        newInputParamsMap.put("device_group", deviceGroup);
        // paladinRedisStandaloneConnect
        PaladinLettuceClient paladinLettuceClient = RattletrapLiteFlowHelper
            .getPaladinLettuceClient(deviceChain.getChainId(), "getPaladinLettuceClientByTuskServiceIdCmp",
                deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("paladin_lettuce_client", paladinLettuceClient);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 处理outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 上报merlin设备状态到paladin
        // 1、转换状态格式 agv
        // 2、转换状态格式 chg
        // 默认配置组
        Long group = DeviceGroupHelper.getDefaultGroup(deviceChain.getDeviceType());
        // The default group from the device type is replaced by the looked-up group's deviceGroup
        // field. If that field is absent, getLong returns null and group becomes null.
        if (null != deviceGroup) {
            group = deviceGroup.getLong("deviceGroup");
        }
        JSONObject merlinDeviceStatus;
        // The AGV list is checked first, so a type that appears in both lists gets AGV handling.
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceChain.getDeviceType())) {
            merlinDeviceStatus = getMerlinAgvStatus(deviceStatus, group);

            // 更新任务状态到redis
            JSONObject deviceCmdStatus = getMerlinDeviceCmdStatus(deviceStatus, paladinLettuceClient);
            // A null result means the report had no cmd_seq, so the command hash entry is left
            // untouched.
            if (null != deviceCmdStatus) {
                // This write happens before the status write, so an exception here leaves
                // paladin:device:status unchanged for this report.
                paladinLettuceClient.hset("paladin:device_cmd_sts_update", deviceChain.getDeviceName(),
                    deviceCmdStatus);
            }

        } else if (DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceChain.getDeviceType())) {
            merlinDeviceStatus = getMerlinChgStatus(deviceStatus, group);
        } else {
            String info = String.format("cmpName=%s deviceName=%s deviceType=%s unknown deviceType",
                CMP_NAME, deviceChain.getDeviceName(), deviceChain.getDeviceType());
            throw new Exception(info);
        }
        // Keyed by device name, so each report replaces that device's previous status entry.
        paladinLettuceClient.hset("paladin:device:status", deviceChain.getDeviceName(), merlinDeviceStatus);

        String msg = JSON.toJSONString(merlinDeviceStatus);
        String logMsg = String.format("[DEVICE_STATE][UPDATE]: deviceName=%s %s",
            deviceChain.getDeviceName(), msg);
        // The log text is only stored in the output params; nothing is logged here.
        newOutputParamsMap.put("log_msg", logMsg);
        newOutputParamsMap.put("device_status", merlinDeviceStatus);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stored under CMP_ID, so a later run of this component on the same chain replaces this
        // record.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }

    /**
     * agv
     *
     * @param deviceStatus 设备状态
     * @param group        配置组
     * @return {@link JSONObject}
     */
    private JSONObject getMerlinAgvStatus(JSONObject deviceStatus, Long group) {
        // 实现逻辑处理
        JSONObject targetJson = DefaultDeviceStatusConfig.merlinRobot();
        // The record starts from the default robot template, filled from the raw report by
        // JsonParseUtil, before merlin_stat and the group fields are set.
        targetJson = JsonParseUtil.parse(targetJson, deviceStatus);
        // Unboxed to int, so a report without agv_stat throws NullPointerException here.
        int agvStat = deviceStatus.getInteger("agv_stat");
        // Order matters. Every code above EMERGENCY_STOP maps to EXCEPTION before any exact match
        // is tried. Codes at or below it that match nothing fall through to RUNNING.
        if (agvStat > AgvStatusEnum.EMERGENCY_STOP.getCode()) {
            // 异常
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.EXCEPTION.getCode());
        } else if (agvStat == AgvStatusEnum.EMERGENCY_STOP.getCode()) {
            // 急停
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.EMERGENCY_STOP.getCode());
        } else if (agvStat == AgvStatusEnum.BE_BLOCKED.getCode()) {
            // 阻挡中
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.OBSTACLE.getCode());
        } else if (List.of(AgvStatusEnum.RUNNING.getCode(), AgvStatusEnum.LINE.getCode(),
            AgvStatusEnum.ROT.getCode(), AgvStatusEnum.CURVE.getCode()).contains(agvStat)) {
            // 运行中
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.RUNNING.getCode());
        } else if (agvStat == AgvStatusEnum.IDLE.getCode()) {
            // 闲置中
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.IDLE.getCode());
        } else if (agvStat == AgvStatusEnum.CHARGING.getCode()) {
            // 充电中
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.CHARGING.getCode());
        } else if (agvStat == AgvStatusEnum.PAUSE.getCode()) {
            // 暂停
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.PAUSE.getCode());
        } else {
            // 统一向上返回运行中
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.RUNNING.getCode());
        }
        // The same group value is written to both rGrp and sub_type.
        targetJson.put("rGrp", group);
        targetJson.put("sub_type", group);
        targetJson.put("time", deviceStatus.getLong("time"));
        return targetJson;
    }

    /**
     * 获取merlin设备cmd状态
     *
     * @param deviceStatus 设备状态
     * @return {@link JSONObject}
     */
    public JSONObject getMerlinDeviceCmdStatus(JSONObject deviceStatus,
        PaladinLettuceClient paladinLettuceClient) throws Exception {
        // 实现逻辑处理
        String deviceName = deviceStatus.getString("deviceName");
        // The default command template is filled from the report, so cmd_seq here comes from the
        // parsed report.
        JSONObject deviceCmdSts = DefaultDeviceCmdConfig.merlinCmdSts4DeviceStatus();
        deviceCmdSts = JsonParseUtil.parse(deviceCmdSts, deviceStatus);
        // 若当前无业务状态，则返回空，不走更新业务状态到redis逻辑
        if (StringUtil.isEmpty(deviceCmdSts.getString("cmd_seq"))) {
            LogUtil.trace(deviceName, "deviceName={} cmd_seq is empty", deviceStatus.getString("id"));
            return null;
        }
        // Unboxed to int; a report without task_stat throws NullPointerException.
        int taskStat = deviceStatus.getInteger("task_stat");
        if (taskStat == 1) {
            // task_stat == 1 视为完成
            deviceCmdSts.put("sts", TaskStatusLegoEnum.COMPLETED.getStatus());
        } else if (taskStat == 21 && "12".equals(deviceStatus.getString("agv_stat"))) {
            // 增加一阶段状态标识
            deviceCmdSts.put("sts", "PHASE-ONE");
        } else {
            // This reads the record that run writes to the same hash on an earlier report. The
            // lookup uses the report's deviceName field, while run writes under the chain's device
            // name, so it only finds the entry when the two agree.
            JSONObject oldDeviceCmdSts = null;
            // 获取上一次的状态
            Object obj = paladinLettuceClient.hget("paladin:device_cmd_sts_update", deviceName);
            if (null != obj) {
                oldDeviceCmdSts = JSON.parseObject(JSON.toJSONString(obj));
            }
            // EXECUTING is set unless the previous record has the same cmd_seq and sts PHASE-ONE.
            // For example, previous {cmd_seq A, sts PHASE-ONE} and a new report with cmd_seq A and
            // task_stat 5 leaves sts as parsed, not forced to EXECUTING.
            if (null == oldDeviceCmdSts || !StringUtil
                .equals(oldDeviceCmdSts.getString("cmd_seq"), deviceStatus.getString("cmd_seq")) || !StringUtil
                    .equals(oldDeviceCmdSts.getString("sts"), "PHASE-ONE")) {
                deviceCmdSts.put("sts", TaskStatusLegoEnum.EXECUTING.getStatus());
            }
        }
        return deviceCmdSts;
    }

    /**
     * chg
     *
     * @param deviceStatus 设备状态
     * @param deviceGroup  设备组
     * @return {@link JSONObject}
     */
    private JSONObject getMerlinChgStatus(JSONObject deviceStatus, Long deviceGroup) {
        // 实现逻辑处理
        JSONObject targetJson = DefaultDeviceStatusConfig.merlinChg();
        // Starts from the default charger template, filled from the report the same way as the AGV
        // path.
        targetJson = JsonParseUtil.parse(targetJson, deviceStatus);
        // Available only when all four checks pass. They are evaluated left to right and stop at
        // the first failure. Reaching the offline check with no offline field makes getBoolean
        // return null, and negating it throws NullPointerException.
        if (ObjectUtil.equals(ChgModeEnum.AUTOMATIC.getMode(), deviceStatus.getInteger("mode")) &&
                MerlinDeviceStatusEnum.AVAILABLE.getCode() == deviceStatus.getInteger("enable") &&
                ChgErrStatusEnum.NORMAL.getStatus() == deviceStatus.getInteger("err") &&
                !deviceStatus.getBoolean("offline")) {
            // 空闲
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.AVAILABLE.getCode());
        } else {
            // 模式不为auto，或disable，或故障，或离线，即设备不可用
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.UNAVAILABLE.getCode());
        }
        // The group goes into sub_type and rGrp, as on the AGV path.
        targetJson.put("sub_type", deviceGroup);
        targetJson.put("rGrp", deviceGroup);
        targetJson.put("time", deviceStatus.getLong("time"));
        return targetJson;
    }
}
