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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送设备活动(西门子S7协议)流程
 */
@LiteflowComponent(id = SendSiemensS7ActivityCmp.CMP_NAME, name = "发送西门子S7协议的设备活动")
public class SendSiemensS7ActivityCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(SendSiemensS7ActivityCmp.class);

    public static final String CMP_NAME = "sendSiemensS7ActivityCmp";
    public static final String CMP_GROUP_NAME = "发送设备活动";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        // The cast on the next line assumes the request data is a RattletrapDeviceChain.
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run is called on the bean from the Spring context, not on this instance. Its return
        // value is dropped, so only exceptions report failure.
        Objects.requireNonNull(SpringContextUtil.getBean(SendSiemensS7ActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Records this step on the chain and sends the activity through the sender picked by protocol.
     * The send result is not inspected.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 初始化当前 Component 的入参、出参、组件名和组名
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The nested maps are stored by reference, so values added later still appear under this
        // step's entry.
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 获取设备活动模板
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        // The step entry added just above, keyed by CMP_NAME, is already in the map passed to the
        // lookup. A repeat run overwrites it.
        JSONObject json = RattletrapLiteFlowHelper.getDeviceActivity(deviceChain.getChainId(), "perfectDevice", deviceChain.getTuskCmpStepMap());
        RattletrapDeviceActivity deviceActivity = JSONObject.parseObject(json.toJSONString(), RattletrapDeviceActivity.class);
        newInputParamsMap.put("activity_request", deviceActivity.getRequest());

        // 设备配置
        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceChain.getDeviceType(), deviceChain.getDeviceName());

        // 发送设备活动
        String protocol = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityProtocolCmp", "activity_protocol");
        // The bean name is the activity_protocol output plus "Sender", so the sender follows that
        // output and not this class.
        Sender sender = (Sender) SpringContextUtil.getBean(protocol + "Sender");
        Map<String, Object> logInfoMap = new HashMap<>(4);
        logInfoMap.put("task_id", deviceChain.getInputParamMap().get("task_id"));
        logInfoMap.put("task_detail_id", deviceChain.getInputParamMap().get("task_detail_id"));
        logInfoMap.put("device_name", deviceChain.getDeviceName());
        logInfoMap.put("activity_name", deviceChain.getInputParamMap().get("activity_name"));

        sender.send(deviceActivity, deviceConfig, logInfoMap);

        // true is returned once send completes without an exception. Exceptions from send
        // propagate to the caller.
        return true;
    }
}
