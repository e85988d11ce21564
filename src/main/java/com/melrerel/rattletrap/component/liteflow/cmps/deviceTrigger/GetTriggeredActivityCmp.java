/*
 * Resolves the device activity that the activated trigger points to and exposes it to later nodes.
 * run reads the trigger from GetActivatedTriggerCmp's activated_trigger output and records a step
 * entry. It then looks up the activity through DeviceConfigHelper by the trigger's device name,
 * type and activity uid. The activity goes into the chain inputs as device_activity, and its name
 * as activity_name. It also goes into this step's output as trigger_activity, next to the uid. It
 * returns true whenever it does not throw.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetTriggeredActivityCmp.CMP_NAME, name = "获取触发器的设备活动")
public class GetTriggeredActivityCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetTriggeredActivityCmp.class);
    public static final String CMP_NAME = "getTriggeredActivityCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetTriggeredActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // A null result here makes the getTriggerActivityUid call below throw
        // NullPointerException, so GetActivatedTriggerCmp must have run earlier in the chain.
        DeviceTrigger deviceTrigger = (DeviceTrigger) RattletrapLiteFlowHelper.getCmpOutputValue(
                triggerChain,
                GetActivatedTriggerCmp.CMP_NAME,
                "activated_trigger"
        );
        // 【入参映射】
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", triggerChain.getDeviceName());
        newInputParamsMap.put("device_type", triggerChain.getDeviceType());
        newInputParamsMap.put("activity_uid", deviceTrigger.getTriggerActivityUid());
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // The lookup uses the trigger's own device name and type, not the chain's, while the
        // assertion message below reports the chain's values.
        RattletrapDeviceActivity deviceActivity = DeviceConfigHelper.getDeviceActivityByUid(
                deviceTrigger.getDeviceName(),
                deviceTrigger.getDeviceType(), deviceTrigger.getTriggerActivityUid());
        // Stored before the null check, so when no activity is found the inputs still get a null
        // device_activity entry before the assertion fails.
        triggerChain.getInputParamMap().put("device_activity", deviceActivity);
        Assert.notNull(deviceActivity, "[DEVICE_TRIGGER]: deviceType={} deviceName={} " +
                        "uid={} deviceActivity is nonexistent",
                triggerChain.getDeviceType(), triggerChain.getDeviceName(),
                deviceTrigger.getTriggerActivityUid());
        // Runs only after the existence check on deviceActivity, so getName is called on a found
        // activity.
        triggerChain.getInputParamMap().put("activity_name", deviceActivity.getName());

        newOutputParamsMap.put("trigger_activity", deviceActivity);
        newOutputParamsMap.put("activity_uid", deviceTrigger.getTriggerActivityUid());

        return true;
    }
}
