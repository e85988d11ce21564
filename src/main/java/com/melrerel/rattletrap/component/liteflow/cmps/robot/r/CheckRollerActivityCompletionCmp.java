/*
 * Decides, as a LiteFlow IF node, whether the roller activity state carried by the device chain
 * counts as finished. processIf validates the request data and passes the chain to run on this
 * class's Spring bean. run reads device_activity_state from the input map and treats either the
 * COMPLETED or the CALLBACK status as done. It records the input and the outcome under CMP_ID in
 * the chain's step map and returns the outcome to pick the IF branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.melrerel.common.core.lang.Assert;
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
 * 校验设备活动是否执行完成
 */
@LiteflowComponent(id = CheckRollerActivityCompletionCmp.CMP_ID, name = CheckRollerActivityCompletionCmp.CMP_NAME)
public class CheckRollerActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckRollerActivityCompletionCmp.class);
    public static final String CMP_ID = "checkRollerActivityCompletionCmp";
    public static final String CMP_NAME = "机器人辊筒活动是否执行完成";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Runs on the Spring bean. requireNonNull throws if the context returns none, and the cast
        // fails for request data of another type.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckRollerActivityCompletionCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain 数据对象
     * @return 状态
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 输入参数有：activityState
        RattletrapDeviceActivityState activityState = (RattletrapDeviceActivityState) deviceChain.getInputParamMap().get("device_activity_state");
        // A state is required. It is checked with Assert.notNull before its status is read.
        Assert.notNull(activityState, "activityState is null");
        newInputParamsMap.put("device_activity_state", activityState);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 输出参数：activityCompleted
        boolean completed = List.of(TaskStatusLegoEnum.COMPLETED.getStatus(), TaskStatusLegoEnum.CALLBACK.getStatus()).contains(activityState.getStatus());
        newOutputParamsMap.put("activity_completed", completed);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 记录参数
        deviceChain.getTuskCmpStepMap().put(CheckRollerActivityCompletionCmp.CMP_ID, newCmpStepMap);
        // Stores the same state object again under its original key, keeping it available to later
        // nodes of the chain.
        deviceChain.getInputParamMap().put("device_activity_state", activityState);

        return completed;
    }

}
