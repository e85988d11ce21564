/*
 * Reloads the stored record of the trigger that an earlier step put into the chain inputs, and
 * publishes it for later nodes. run takes device_trigger from the chain's input map and records a
 * step entry. It then fetches the record by device name, type and trigger id through
 * DeviceTriggerHelper and converts it to a DeviceTrigger. It exposes the result as
 * activated_trigger in its output_params, which ExecuteTriggeredActivityCmp and
 * GetTriggeredActivityCmp read. As an if-node it returns true on every path that does not throw,
 * so failures show up as exceptions rather than as a false branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.DeviceTriggerHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetActivatedTriggerCmp.CMP_NAME, name = "获取已激活的触发器")
public class GetActivatedTriggerCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetActivatedTriggerCmp.class);
    public static final String CMP_NAME = "getActivatedTriggerCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetActivatedTriggerCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // Expects a DeviceTrigger under this key, which GetTriggerConfigCmp stores there. If the
        // key is absent, the getTriggerActivityUid call below throws NullPointerException.
        DeviceTrigger triggerFromPara =
                (DeviceTrigger) triggerChain.getInputParamMap().get("device_trigger");

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", triggerChain.getDeviceName());
        newInputParamsMap.put("device_type", triggerChain.getDeviceType());
        newInputParamsMap.put("activity_uid", triggerFromPara.getTriggerActivityUid());
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        JSONObject json = DeviceTriggerHelper.getOne(triggerFromPara.getDeviceName(),
                triggerFromPara.getDeviceType(), triggerFromPara.getTriggerId());
        DeviceTrigger triggerActivated =
                JSONObject.parseObject(json.toJSONString(), DeviceTrigger.class);
        Assert.notNull(triggerActivated, "[DEVICE_TRIGGER]: deviceType={} deviceName={} " +
                        "uid={} deviceTrigger is nonexistent",
                triggerChain.getDeviceType(), triggerChain.getDeviceName(),
                triggerFromPara.getTriggerId());
        // endStatusTime is read from the raw record as a string and stored in the chain inputs
        // under cmd_seq.
        triggerChain.getInputParamMap().put("cmd_seq", json.getString("endStatusTime"));

        newOutputParamsMap.put("activated_trigger", triggerActivated);
        return true;
    }
}
