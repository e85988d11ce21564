/*
 * Acts as a LiteFlow if-node that tells whether the current task detail has already been reported
 * back. run records the task detail returned by the helper as input. checkTaskDetailCallback then
 * compares that detail with the task state held in the chain's input parameters. The resulting
 * boolean is stored in the step map under CMP_ID and returned as the branch result.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 是否通过MQ已回传过任务
 */
@LiteflowComponent(id = CheckIsFinishedTaskDetailCallbackByMqCmp.CMP_ID, name = CheckIsFinishedTaskDetailCallbackByMqCmp.CMP_NAME)
public class CheckIsFinishedTaskDetailCallbackByMqCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(CheckIsFinishedTaskDetailCallbackByMqCmp.class);

    public static final String CMP_ID = "checkIsFinishedTaskDetailCallbackByMqCmp";
    public static final String CMP_NAME = "是否通过MQ已回传过任务";


    // 【节点判断组件的执行逻辑】
    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 检查任务明细是否已通过MQ回传
        boolean deviceRelationship = Objects.requireNonNull(SpringContextUtil.getBean(CheckIsFinishedTaskDetailCallbackByMqCmp.class)).run((RattletrapDeviceChain) requestData);
        return deviceRelationship;
    }


    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 设置组件步骤信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        // The helper is called here and again inside checkTaskDetailCallback. A null detail is
        // recorded as is, and the check treats it as not reported.
        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        newInputParamsMap.put("task_lothar_detail", taskLotharDetailDto);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        // 检查任务明细是否已回传
        boolean isCallback = this.checkTaskDetailCallback(deviceChain);
        newOutputParamsMap.put("is_callback_task_detail", isCallback);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将组件步骤信息添加到流程的步骤集合中
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // False sends the if-node down its false branch; this component does not throw for a
        // missing callback.
        return isCallback;

    }

    /**
     * Returns true only when the task state's status equals the CALLBACK status of
     * TaskStatusLegoEnum, a task detail is available, and the state's task detail id equals the
     * detail's id.
     */
    private boolean checkTaskDetailCallback(RattletrapDeviceChain deviceChain) throws Exception {
        RattletrapLotharTaskState taskState = (RattletrapLotharTaskState) deviceChain.getInputParamMap().get("task_state");
        // A missing task_state fails the Assert instead of returning false.
        Assert.notNull(taskState, "taskState is null");
        // The status is checked first, so for any other status the detail lookup and id comparison
        // are skipped.
        if (!TaskStatusLegoEnum.CALLBACK.getStatus().equals(taskState.getStatus())) {
            return false;
        }

        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        if (null == taskLotharDetailDto) {
            return false;
        }
        String taskDetailId = taskLotharDetailDto.getTaskDetailId();
        // StringUtil.equals compares the two ids, so a state that belongs to a different task
        // detail yields false.
        return StringUtil.equals(taskState.getTaskDetailId(), taskDetailId);
    }
}
