/*
 * Looks up the configured trigger for the chain's trigger_id input and makes it available to later
 * nodes. run records a step entry and requires trigger_id in the chain inputs. It fetches the
 * DeviceTrigger from DeviceTriggerConfigHelper by device name, type and id, and requires that the
 * trigger exists. It then writes the trigger to its output_params and to the chain inputs as
 * device_trigger, which GetActivatedTriggerCmp reads, and also stores the trigger's activity uid
 * as activity_uid.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceTriggerConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * 根据 triggerId 获取 trigger config
 */
@LiteflowComponent(id = GetTriggerConfigCmp.CMP_NAME, name = "获取触发器配置")
public class GetTriggerConfigCmp extends NodeIfComponent {
    public static final String CMP_NAME = "getTriggerConfigCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetTriggerConfigCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 【入参映射】
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        // The id is read before the step entry is registered but checked only afterwards, so a
        // missing id still leaves a step record in the chain when the assertion fails.
        Object triggerIdObj = deviceChain.getInputParamMap().get("trigger_id");
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 【业务逻辑】
        Assert.notNull(triggerIdObj,"[DEVICE_CHAIN]: chainId=%s triggerId is nonexistent",
                deviceChain.getChainId());
        // A value that is not a String fails here with ClassCastException.
        String triggerId = (String) triggerIdObj;
        // Added after the map was placed in the step record, but the record holds the same map
        // object, so it still shows the id.
        newInputParamsMap.put("trigger_id", triggerId);
        DeviceTrigger deviceTrigger = DeviceTriggerConfigHelper.getOne(deviceChain.getDeviceName(),
                deviceChain.getDeviceType(), triggerId);
        Assert.notNull(deviceTrigger, "[DEVICE_TRIGGER]: deviceType={} deviceName={} " +
                        "triggerId={} deviceTrigger is nonexistent",
                deviceChain.getDeviceType(), deviceChain.getDeviceName(),
                triggerId);
        // 更新chain入参
        newOutputParamsMap.put("device_trigger", deviceTrigger);
        deviceChain.getInputParamMap().put("device_trigger", deviceTrigger);
        // Set only after the existence assertion has passed, so activity_uid is not stored for a
        // missing trigger.
        deviceChain.getInputParamMap().put("activity_uid",
                deviceTrigger.getTriggerActivityUid());

        return true;
    }
}
