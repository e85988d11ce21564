/*
 * Sends a device activity through a protocol-specific sender as a LiteFlow node. process checks
 * the chain's request data and hands it to run on the Spring-managed bean. run first registers a
 * step record in the chain's step map, then builds the activity from that map and loads the device
 * config. It then picks a Sender bean by the protocol an earlier getDeviceActivityProtocolCmp step
 * stored, and sends with task-related log fields. The step record lives in the shared device
 * chain, so later steps can read what was recorded here.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.liteflow.protocol.Sender;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(id = "sendUdpActivityCmp", name = "发送UDP协议的设备活动")
public class SendUdpActivityCmp extends NodeComponent {
    public static final String CMP_NAME = "sendUdpActivityCmp";
    public static final String CMP_GROUP_NAME = "发送设备活动";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // The cast relies on checkRequestData having accepted requestData; run is called on the
        // bean fetched from the Spring context, not on this node instance.
        Objects.requireNonNull(SpringContextUtil.getBean(SendUdpActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Registered before the activity lookup below, so the helper receives a step map that
        // already contains this step. The input and output maps are stored by reference, so
        // entries put into them later still appear in the record.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        JSONObject json = RattletrapLiteFlowHelper.getDeviceActivity(deviceChain.getChainId(), "perfectDevice", deviceChain.getTuskCmpStepMap());
        RattletrapDeviceActivity deviceActivity = JSONObject.parseObject(json.toJSONString(), RattletrapDeviceActivity.class);
        newInputParamsMap.put("activity_request", deviceActivity.getRequest());

        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceChain.getDeviceType(), deviceChain.getDeviceName());

        // the sender bean is looked up by the activity protocol name
        String protocol = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityProtocolCmp", "activity_protocol");
        // Because of the concatenation, a protocol value X resolves to the bean named XSender, so
        // each routed protocol needs a Sender bean named that way.
        Sender sender = SpringContextUtil.getBean(protocol + "Sender");

        Map<String, Object> logInfoMap = new HashMap<>(4);
        logInfoMap.put("task_id", deviceChain.getInputParamMap().get("task_id"));
        logInfoMap.put("task_detail_id", deviceChain.getInputParamMap().get("task_detail_id"));
        logInfoMap.put("device_name", deviceChain.getDeviceName());
        logInfoMap.put("activity_name", deviceChain.getInputParamMap().get("activity_name"));

        // Any exception from send propagates out of run and process; true is returned only after
        // send returns normally.
        sender.send(deviceActivity, deviceConfig, logInfoMap);

        return true;
    }
}
