/*
 * Decides whether the chain's current activity has run past its configured timeout; on a timeout
 * it builds RD0017 device alarms and hands each one to DeviceAlarmReqListener. process validates
 * the request data and delegates to run on the Spring bean. run takes the start time from the
 * activity command sequence, records its inputs and outputs under timeoutCmp in the chain's step
 * map, and calls getDeviceAlarms only when the timeout triggered. getDeviceAlarms raises one alarm
 * per robot listed in the robots input, or else one alarm for the chain's own device.
 * getDeviceAlarm builds each alarm body.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport.produce;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.alarm.util.TuskAlarmUtil;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程中设备超时判断并生成报警
 *
 */
@LiteflowComponent(id = TimeoutCmp.CMP_ID, name = TimeoutCmp.CMP_NAME)
public class TimeoutCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(TimeoutCmp.class);

    public static final String CMP_ID = "timeoutCmp";

    public static final String CMP_NAME = "设备执行超时判断";

    /**
     * Set by injection, so getDeviceAlarms works only on the container-managed instance, which is
     * the one process looks up.
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // The boolean returned by run is dropped here; the outcome reaches the chain only through
        // the step map entry.
        Objects.requireNonNull(SpringContextUtil.getBean(TimeoutCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 判断流程是否超时
     *
     * @param deviceChain 流程对象
     * @return 是否超时
     * @throws Exception Exception
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 填充入参到步骤map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The same activity command sequence is parsed below as a long and turned into the start
        // time by DateUtil.localDateTime.
        newInputParamsMap.put("create_time", RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain));
        // This is a number of seconds; it is compared with the elapsed whole seconds below.
        Integer activityExecutionTimeout = (Integer) deviceChain.getInputParamMap().get("activity_execution_timeout");
        newInputParamsMap.put("activity_execution_timeout", activityExecutionTimeout);

        newCmpStepMap.put("input_params", newInputParamsMap);
        // 判断是否超时
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Long.parseLong throws NumberFormatException on a non-numeric sequence, which aborts run
        // before the step is recorded.
        long createTime = Long.parseLong(RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain));
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(DateUtil.localDateTime(createTime), now);
        // activity_execution_timeout未设置或为0时不进行超时判断，不会发生超时
        boolean triggered;
        // A null or zero timeout disables the check. Otherwise, with a timeout of 30, an elapsed
        // 30.4 s truncates to 30 and triggers, while 29.9 s truncates to 29 and does not.
        if (null == activityExecutionTimeout || 0 == activityExecutionTimeout) {
            triggered = false;
        } else {
            triggered = (duration.toSeconds() >= activityExecutionTimeout);
        }
        // now_time reads the local wall-clock time as if it were at a fixed +8 offset before
        // converting to epoch milliseconds, whatever the system zone is.
        newOutputParamsMap.put("now_time", now.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        newOutputParamsMap.put("triggered", triggered);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 记录步骤
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // 完成检测并生成报警
        if (triggered) {
            // 记录报警信息
            List<JSONObject> deviceAlarms = this.getDeviceAlarms(deviceChain);
            // The step entry is already stored in the chain, so adding the list to this same
            // output map still shows up there. A null result from getDeviceAlarms is recorded as
            // null.
            newOutputParamsMap.put("device_alarm_list", deviceAlarms);
        }

        return triggered;
    }

    /**
     * 获取链生成的报警列表
     *
     * @param deviceChain 流程对象
     * @return 生成的报警列表
     */
    public List<JSONObject> getDeviceAlarms(RattletrapDeviceChain deviceChain) {
        // 生成报警列表
        List<JSONObject> deviceAlarms = new ArrayList<>();

        // 执行设备
        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        // 执行动作名称
        String activityName = String.valueOf(deviceChain.getInputParamMap().get("activity_name"));

        // 多车放行处理
        List<String> robots = (List<String>) deviceChain.getInputParamMap().get("robots");
        // With robots present, each alarm is raised against the robot itself, typed by the
        // deviceType from that robot's status, rather than against the chain's device.
        if (CollectionUtil.isNotEmpty(robots)) {
            for (String robot : robots) {
                JSONObject agvStatus = DeviceStatusReqListener.getByAgvNo(robot);
                // For example, with robots [r1, r2] and no status for r2, r1's alarm has already
                // been passed to dealWithAlarm, and the method still returns null.
                if (null == agvStatus) {
                    // 车辆状态不存在时直接返回null终止
                    return null;
                } else {
                    String agvType = agvStatus.getString("deviceType");
                    String msg = "Device[" + deviceName + "] executing activity[" + activityName + "] timeout";
                    JSONObject deviceAlarm = getDeviceAlarm(robot, agvType, msg);
                    // 报警后台处理
                    deviceAlarmReqListener.dealWithAlarm(deviceAlarm);
                    deviceAlarms.add(deviceAlarm);
                }
            }
        } else {
            // 生成报警内容
            if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
                String msg = "Robot[" + deviceName + "] executing activity[" + activityName + "] timeout";
                JSONObject deviceAlarm = getDeviceAlarm(deviceName, deviceType, msg);
                deviceAlarmReqListener.dealWithAlarm(deviceAlarm);
                deviceAlarms.add(deviceAlarm);
            } else {
                String msg = "Device[" + deviceName + "] executing activity[" + activityName + "] timeout";
                JSONObject deviceAlarm = getDeviceAlarm(deviceName, deviceType, msg);
                deviceAlarmReqListener.dealWithAlarm(deviceAlarm);
                deviceAlarms.add(deviceAlarm);
            }
        }

        return deviceAlarms;

    }

    @NotNull
    private JSONObject getDeviceAlarm(String robot, String agvType, String msg) {
        // The timeout message is the only argument supplied to the RD0017 alarm.
        List<String> args = List.of(msg);
        JSONObject deviceAlarm = TuskAlarmUtil
                .createDeviceAlarm(robot, agvType, PlatformAlarmEnum.RD0017.getCode(), args);
        // id and dev_type are set from the arguments, so they always name the device the alarm was
        // raised for.
        deviceAlarm.put("id", robot);
        deviceAlarm.put("dev_type", agvType);
        deviceAlarm.put("rattletrap", "");
        return deviceAlarm;
    }

}
