/*
 * Moves a device activity state from completed to called back and records the step under CMP_ID.
 * process validates the request data and calls run on the Spring bean. run reads the state that
 * "getDeviceActivityStateCmp" output, so that step must have run earlier in the chain. A state
 * already at CALLBACK is returned as output without change. Any other status except COMPLETED
 * throws, and COMPLETED is set to CALLBACK with the current time and saved through
 * RattletrapDeviceActivityStateHelper.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.date.DateUtil;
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
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = CallbackDeviceActivityStateCmp.CMP_ID, name = CallbackDeviceActivityStateCmp.CMP_NAME)
public class CallbackDeviceActivityStateCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(CallbackDeviceActivityStateCmp.class);

    public final static String CMP_ID = "callbackDeviceActivityStateCmp";
    public final static String CMP_NAME = "更新设备活动状态为已回传";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // If the Spring lookup returns null, requireNonNull throws NullPointerException.
        Objects.requireNonNull(SpringContextUtil.getBean(CallbackDeviceActivityStateCmp.class)).run((RattletrapDeviceChain) requestData);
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

        // Stored before the status checks, so the record stays even when run throws. The output
        // map is stored by reference, so later puts into it appear in the record.
        deviceChain.getTuskCmpStepMap().put(CallbackDeviceActivityStateCmp.CMP_ID, newCmpStepMap);

        Object activityStateObj = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityStateCmp", "device_activity_state");
        // Fails with "activityState is null" when the earlier step stored no
        // "device_activity_state" output.
        Assert.notNull(activityStateObj, "activityState is null");
        // Throws ClassCastException if the stored output is of another type.
        RattletrapDeviceActivityState activityState = (RattletrapDeviceActivityState) activityStateObj;
        // A second run on a state that is already called back returns true without saving, and
        // exposes the state as output.
        if (TaskStatusLegoEnum.CALLBACK.getStatus().equals(activityState.getStatus())) {
            newOutputParamsMap.put("device_activity_state", activityState);
            return true;
        }
        // For example, a state that is still running, or that has any status other than COMPLETED
        // or CALLBACK, stops the chain with an exception.
        if (!TaskStatusLegoEnum.COMPLETED.getStatus().equals(activityState.getStatus())) {
            String msg = String.format("deviceName=%s uid=%s status is not completed", deviceChain.getDeviceName(),
                    RattletrapLiteFlowHelper.getActivityUid(deviceChain));
            throw new Exception(msg);
        }
        // 更新状态
        activityState.setStatus(TaskStatusLegoEnum.CALLBACK.getStatus());
        // The time is set in milliseconds at the moment of the transition.
        activityState.setTime(DateUtil.currentMilli());
        RattletrapDeviceActivityStateHelper.update(activityState);
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY_STATE][CALLBACK]: deviceName={} uid={} {}", deviceName,
                RattletrapLiteFlowHelper.getActivityUid(deviceChain), activityState);

        // Only the CALLBACK path fills the output map; after an update, the output stays empty.
        return true;
    }
}
