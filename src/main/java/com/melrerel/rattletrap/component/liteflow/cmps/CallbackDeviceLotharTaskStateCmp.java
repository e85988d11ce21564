/*
 * Does the same transition as the device activity component, but the state is a
 * RattletrapLotharTaskState taken from the chain's "task_state" input parameter. process validates
 * the request data and calls run on the Spring bean. A state already at CALLBACK is returned as
 * output unchanged. Any status other than COMPLETED throws, and COMPLETED becomes CALLBACK with
 * the current time, saved through RattletrapLotharTaskStateHelper.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.melrerel.rattletrap.core.RattletrapLotharTaskStateHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = CallbackDeviceLotharTaskStateCmp.CMP_ID, name = CallbackDeviceLotharTaskStateCmp.CMP_NAME)
public class CallbackDeviceLotharTaskStateCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(CallbackDeviceLotharTaskStateCmp.class);

    public final static String CMP_ID = "callbackDeviceLotharTaskStateCmp";
    public final static String CMP_NAME = "更新设备活动状态为已回传";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // If the Spring lookup returns null, requireNonNull throws NullPointerException.
        Objects.requireNonNull(SpringContextUtil.getBean(CallbackDeviceLotharTaskStateCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 保存组件步骤数据
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        String deviceName = deviceChain.getDeviceName();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 保存输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        newInputParamsMap.put("activity_uid", RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 保存输出数据
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stored before the checks, so the record survives a thrown exception, and later puts to
        // the output map appear in it.
        deviceChain.getTuskCmpStepMap().put(CallbackDeviceLotharTaskStateCmp.CMP_ID, newCmpStepMap);

        // Comes from the chain's input parameters rather than from an earlier step; a value of
        // another type throws ClassCastException.
        RattletrapLotharTaskState taskState = (RattletrapLotharTaskState) deviceChain.getInputParamMap().get("task_state");
        // A chain started without "task_state" fails here with "taskState is null".
        Assert.notNull(taskState, "taskState is null");
        // A repeated run on a task already called back returns true and saves nothing.
        if (TaskStatusLegoEnum.CALLBACK.getStatus().equals(taskState.getStatus())) {
            newOutputParamsMap.put("task_state", taskState);
            return true;
        }
        // The message names the activity uid from the chain, not a field of the task state.
        if (!TaskStatusLegoEnum.COMPLETED.getStatus().equals(taskState.getStatus())) {
            String msg = String.format("deviceName=%s uid=%s status is not completed", deviceChain.getDeviceName(),
                    RattletrapLiteFlowHelper.getActivityUid(deviceChain));
            throw new Exception(msg);
        }
        // 更新状态
        taskState.setStatus(TaskStatusLegoEnum.CALLBACK.getStatus());
        // The time is set in milliseconds at the moment of the transition.
        taskState.setTime(DateUtil.currentMilli());
        // The same object taken from the input map is changed and then saved, so the chain's
        // "task_state" also shows CALLBACK afterwards.
        RattletrapLotharTaskStateHelper.update(taskState);
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY_STATE][CALLBACK]: deviceName={} uid={} {}", deviceName,
                RattletrapLiteFlowHelper.getActivityUid(deviceChain), taskState);

        // Only the CALLBACK path fills the output map; after an update, the output stays empty.
        return true;
    }
}
