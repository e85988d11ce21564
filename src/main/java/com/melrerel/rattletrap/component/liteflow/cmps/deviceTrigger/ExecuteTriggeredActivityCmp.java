/*
 * Marks the trigger picked by the activated-trigger step as executing, as one LiteFlow node.
 * process checks the chain's request data and hands it to run. run records a step entry for this
 * node in the chain's step map, updates the trigger under a lock keyed by device, then fills in
 * that entry's outputs. Both run and the update are called on the Spring bean rather than on this
 * instance.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.DeviceTriggerHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = ExecuteTriggeredActivityCmp.CMP_NAME, name = "更新触发器为执行中")
public class ExecuteTriggeredActivityCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(ExecuteTriggeredActivityCmp.class);
    public static final String CMP_NAME = "executeTriggeredActivityCmp";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(ExecuteTriggeredActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        DeviceTrigger deviceTrigger = (DeviceTrigger) RattletrapLiteFlowHelper.getCmpOutputValue(
                triggerChain,
                GetActivatedTriggerCmp.CMP_NAME,
                "activated_trigger"
        );
        // The step entry holds device_name, input_params and output_params. The output map is
        // stored empty and filled after the update; later puts show up in the stored entry because
        // it holds the same map object.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_trigger", deviceTrigger);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // If the earlier step left no trigger, deviceTrigger is null and this line throws a
        // NullPointerException before any update.
        Objects.requireNonNull(SpringContextUtil.getBean(ExecuteTriggeredActivityCmp.class))
                .updateDeviceTriggerExecute(deviceTrigger.getDeviceType(), deviceTrigger.getDeviceName(), deviceTrigger);

        // The trigger object was changed in place by the update, so the output carries the
        // EXECUTING status.
        newOutputParamsMap.put("trigger", deviceTrigger);
        newOutputParamsMap.put("activity_uid", deviceTrigger.getTriggerActivityUid());

        // Returns true whenever it gets this far; process ignores the value.
        return true;
    }

    /**
     * The lock key is the prefix plus deviceName and deviceType, so updates for the same device
     * run one at a time.
     */
    @TuskRedissonLock(prefixKey = "rattletrap:device:trigger:lock:", key1 = "#deviceName", key2 = "#deviceType")
    public void updateDeviceTriggerExecute(String deviceType, String deviceName,
                                           DeviceTrigger deviceTrigger) {
        deviceTrigger.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
        DeviceTriggerHelper.update(deviceTrigger);

        LogUtil.debug(deviceName, "[DEVICE_TRIGGER][EXECUTE]: deviceType={} deviceName={} uid={} {}",
                deviceType, deviceName, deviceTrigger.getTriggerId(), deviceTrigger);
    }
}
