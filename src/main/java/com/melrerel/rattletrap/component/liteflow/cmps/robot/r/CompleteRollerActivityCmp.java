/*
 * Marks the chain's device activity state as completed, as a LiteFlow node. process checks the
 * request data and calls run on the Spring bean of this class. run reads the state from the input
 * map, updates it through RattletrapDeviceActivityStateHelper and records a step under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @classname CompleteRollerActivityCmp
 */
@LiteflowComponent(id = CompleteRollerActivityCmp.CMP_ID, name = CompleteRollerActivityCmp.CMP_NAME)
@Slf4j
public class CompleteRollerActivityCmp extends NodeComponent {
    public static final String CMP_ID = "completeRollerActivityCmp";
    public static final String CMP_NAME = "机器人辊筒活动更新为完成";

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(CompleteRollerActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    private void run(RattletrapDeviceChain deviceChain) {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The state is required: a missing device_activity_state fails with a NullPointerException
        // at the status check.
        RattletrapDeviceActivityState activityState = (RattletrapDeviceActivityState) deviceChain.getInputParamMap().get("device_activity_state");
        // No inputs are copied, so the recorded input_params stays empty.
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // An already completed state returns early, so repeated runs neither update again nor add
        // a step record.
        if (StringUtil.isEquals(TaskStatusLegoEnum.COMPLETED.getStatus(), activityState.getStatus())) {
            return;
        }

        // The status is changed on the same object the input map holds, so later nodes that read
        // device_activity_state see COMPLETED.
        activityState.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
        RattletrapDeviceActivityStateHelper.update(activityState);
        log.debug("[DEVICE_ACTIVITY_STATE][COMPLETE]: deviceName={} uid={} {}", deviceChain.getDeviceName(), RattletrapLiteFlowHelper.getActivityUid(deviceChain), activityState);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
    }
}
