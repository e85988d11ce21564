/*
 * Marks a device's activity state as completed, as a LiteFlow node. process validates the request
 * data for the current chain and passes the RattletrapDeviceChain to run on the Spring-managed
 * bean. run reads the activity state from the chain's input parameters and records a step entry
 * (device name, input params, output state) in the chain's step map under CMP_NAME. If the status
 * is not already completed, callback or callbacking, run sets it to completed and persists it
 * through RattletrapDeviceActivityStateHelper.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * 更新设备活动状态为已完成
 */
@Slf4j
@LiteflowComponent(
        id = CompleteDeviceActivityStateCmp.CMP_NAME,
        name = "更新设备活动状态为已完成"
)
public class CompleteDeviceActivityStateCmp extends NodeComponent {

    /**
     * Serves both as the LiteFlow component id and as the key of this node's entry in the chain's
     * step map.
     */
    public static final String CMP_NAME = "completeDeviceActivityStateCmp";

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Goes through the container bean rather than this, so the call reaches the Spring-managed
        // instance; requireNonNull fails fast if no bean is found. The cast throws
        // ClassCastException if the request data is not a RattletrapDeviceChain.
        Objects.requireNonNull(SpringContextUtil.getBean(CompleteDeviceActivityStateCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Only returns true, and process discards the result; failures surface as exceptions, such as
     * the Assert below when no activity state is present.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        String deviceName = deviceChain.getDeviceName();

        // Step record layout is device_name, input_params, output_params, stored under CMP_NAME in
        // the chain's step map.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceName);

        // 获得输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceName);
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        newInputParamsMap.put("activity_uid", RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 记录输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Expects an earlier step to have placed a RattletrapDeviceActivityState under
        // device_activity_state; a value of any other type throws ClassCastException here.
        RattletrapDeviceActivityState activityState = (RattletrapDeviceActivityState) deviceChain.getInputParamMap().get("device_activity_state");
        Assert.notNull(activityState, "activityState is null");
        // A state already in completed or either callback status is left as is and is not moved
        // back to completed, but the step is still recorded and run still returns true.
        if (List.of(TaskStatusLegoEnum.COMPLETED.getStatus(),
                TaskStatusLegoEnum.CALLBACK.getStatus(),
                TaskStatusLegoEnum.CALLBACKING.getStatus()).contains(activityState.getStatus())) {
            // 忽略更新
            // 记录活动状态
            newOutputParamsMap.put("device_activity_state", activityState);
            newCmpStepMap.put("output_params", newOutputParamsMap);
            deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
            return true;
        }

        // The output map holds a reference to the same object that is changed below, so the
        // recorded state reads COMPLETED once setStatus runs.
        newOutputParamsMap.put("device_activity_state", activityState);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // The status changes in memory before update persists it; if update throws, the object and
        // the step record already read completed.
        activityState.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
        RattletrapDeviceActivityStateHelper.update(activityState);

        LogUtil.debug(deviceName,
                "[DEVICE_ACTIVITY_STATE][COMPLETE]: deviceName={} uid={} {}",
                deviceName, RattletrapLiteFlowHelper.getActivityUid(deviceChain), activityState
        );
        return true;
    }
}
