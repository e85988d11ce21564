/*
 * Acts as a LiteFlow if-node that decides whether a device's current activity has finished. It
 * first trusts the activity state: COMPLETED, CALLBACK or CALLBACKING counts as done at once.
 * Otherwise, only device types in DeviceTypeEnum.AGV_DEVICE_LIST are checked further; for any
 * other type the result stays false. For those, the live device status is fetched, and moveFinish
 * compares its command sequence with the chain's cmd_seq and reads the finish flag. Each path
 * stores a step record under CMP_NAME, which also serves as the component id.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备活动是否完成(通用)
 *
 */
@LiteflowComponent(id = CheckDeviceActivityCompletionCmp.CMP_NAME, name = "移动设备活动是否完成")
public class CheckDeviceActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceActivityCompletionCmp.class);

    public static final String CMP_NAME = "checkDeviceActivityCompletionCmp";
    public static final String CMP_GROUP_NAME = "设备活动是否完成";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceActivityCompletionCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CheckDeviceActivityCompletionCmp.CMP_GROUP_NAME);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The activity state must be supplied by the caller under "device_activity_state". If it
        // is null, Assert.notNull aborts the step.
        RattletrapDeviceActivityState activityState = (RattletrapDeviceActivityState) deviceChain.getInputParamMap().get("device_activity_state");
        Assert.notNull(activityState, "activityState is null");
        newInputParamsMap.put("device_activity_state", activityState);

        newCmpStepMap.put("input_params", newInputParamsMap);
        // Statuses at or past completion short-circuit to true, with no device status query. Any
        // other status falls through to the live check below.
        if (List.of(TaskStatusLegoEnum.COMPLETED.getStatus(), TaskStatusLegoEnum.CALLBACK.getStatus(), TaskStatusLegoEnum.CALLBACKING.getStatus()).contains(activityState.getStatus())) {
            LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
            newOutputParamsMap.put("activity_completed", true);
            newCmpStepMap.put("output_params", newOutputParamsMap);
            deviceChain.getTuskCmpStepMap().put(CheckDeviceActivityCompletionCmp.CMP_NAME, newCmpStepMap);
            return true;
        }

        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        /** 判断状态是否完成 */
        boolean finish = false;
        // Device types outside the AGV list skip the status query, and the activity is reported as
        // not completed.
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceChain.getDeviceType())) {
            JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getDeviceName(), deviceChain.getDeviceType());
            newInputParamsMap.put("device_status", deviceStatus);
            finish = moveFinish(deviceChain, deviceStatus);
        }

        newOutputParamsMap.put("activity_completed", finish);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Both the live device status and the outcome are kept in the record stored under
        // CMP_NAME.
        deviceChain.getTuskCmpStepMap().put(CheckDeviceActivityCompletionCmp.CMP_NAME, newCmpStepMap);
        return finish;
    }

    /**
     * 移动设备活动是否完成
     */
    public static boolean moveFinish(RattletrapDeviceChain deviceChain, JSONObject deviceStatus) {
        /** 从设备活动请求参数中获取指令信息 */
        JSONObject deviceCmd = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);

        /** 指令序列 */
        String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");
        // 设备当前执行的指令与给出的指令不符
        if (!deviceStatus.getString("cmd_seq").equals(cmdSeq)) {
            // The device is working on some other command than this chain's, so this activity
            // cannot be taken as finished. A null cmd_seq in the chain also ends up here. The
            // device status must contain cmd_seq.
            return false;
        }

        // Example: the device reports cmd_seq "7", the chain has "7" and the activity request
        // holds task {"finish": true}, so the result is true. With no "task" object, or finish
        // false or absent, it is false.
        JSONObject task = deviceCmd.getJSONObject("task");
        return (null != task) && task.getBooleanValue("finish");
    }

}
