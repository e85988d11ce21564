/*
 * Acts as a LiteFlow if-node that reports whether a task's completion has reached Lothar, trying
 * two callback routes in order. run writes a step record into the chain, builds the callback
 * object and reads the task state from the chain's input params. A task already in CALLBACK status
 * returns true at once. Otherwise TaskCallbackHelper.paladinLotharTask is tried first. Only if it
 * returns false is taskCallback2Lothar tried as a fallback. The result is kept as callback_success
 * in the step's output params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.melrerel.rattletrap.core.RattletrapTaskCallbackPaladin;
import com.melrerel.rattletrap.lothar.TaskCallbackHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通过Mq回传任务是否成功
 *
 */
@LiteflowComponent(id = CallbackTaskLotharDetailCmpByMq.CMP_ID, name = "Mq回传任务是否成功")
public class CallbackTaskLotharDetailCmpByMq extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CallbackTaskLotharDetailCmpByMq.class);

    public static final String CMP_ID = "callbackTaskLotharDetailCmpByMq";
    public static final String CALLBACK_TIME = "callbackTime";

    @Autowired
    private TaskCallbackHelper taskCallbackHelper;

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CallbackTaskLotharDetailCmpByMq.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The record is registered before the callbacks run. The callback object and
        // callback_success are added to its output map afterwards.
        deviceChain.getTuskCmpStepMap().put(CallbackTaskLotharDetailCmpByMq.CMP_ID, newCmpStepMap);

        RattletrapTaskCallbackPaladin taskCallbackPaladin = RattletrapLiteFlowHelper.createTaskCallbackPaladin(deviceChain);
        newOutputParamsMap.put("task_callback", taskCallbackPaladin);

        // The caller must put a RattletrapLotharTaskState under "task_state". If it is missing,
        // Assert.notNull stops the step with the given message.
        RattletrapLotharTaskState taskState = (RattletrapLotharTaskState) deviceChain.getInputParamMap().get("task_state");
        Assert.notNull(taskState, "taskState is null");

        // Lothar已确认完成任务，不需要额外回传
        if (TaskStatusLegoEnum.CALLBACK.getStatus().equals(taskState.getStatus())) {
            newOutputParamsMap.put("callback_success", true);
            return true;
        }

        // 将任务信息回传到Lothar
        boolean success = TaskCallbackHelper.paladinLotharTask(taskCallbackPaladin, RattletrapLiteFlowHelper.getTuskServiceId(deviceChain));
        if (success) {
            newOutputParamsMap.put("callback_success", true);
            return true;
        }

        // Fallback route, reached only when the first route returns false. It also receives the
        // task state, and its result is final.
        boolean callbackSuccess = TaskCallbackHelper.taskCallback2Lothar(taskCallbackPaladin, taskState);
        newOutputParamsMap.put("callback_success", callbackSuccess);
        return callbackSuccess;
    }

}
