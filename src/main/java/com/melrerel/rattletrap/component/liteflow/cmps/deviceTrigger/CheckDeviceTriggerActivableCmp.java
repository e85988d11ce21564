/*
 * Decides, as a LiteFlow IF node, whether a device trigger fires for the current device status.
 * processIf checks the chain's request data, fetches this class's bean from the Spring context and
 * delegates to run, whose boolean becomes the branch result. run reads the trigger and the status
 * from the chain's input map and records a step entry in the chain's step map. It leaves the
 * actual decision to DeviceTriggerHelper.checkTriggerActivable.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.alibaba.fastjson.JSONObject;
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

/**
 * <p>
 * 判断设备触发器是否为激活态（是否触发）
 * </p>
 *
 */
@LiteflowComponent(id = CheckDeviceTriggerActivableCmp.CMP_NAME, name = "触发器是否激活")
public class CheckDeviceTriggerActivableCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceTriggerActivableCmp.class);

    /**
     * Used both as the LiteFlow node id and as the key of this component's entry in the chain's
     * step map. Unlike the sibling components it starts with a capital letter, so any lookup by
     * this key must use the same case.
     */
    public static final String CMP_NAME = "CheckDeviceTriggerActivableCmp";


    @Override
    public boolean processIf() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        // Runs before the cast below, so the request data is checked before it is treated as a
        // RattletrapDeviceChain.
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceTriggerActivableCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // Both inputs come from the chain's input map, under device_trigger and device_status, and
        // are passed on to the helper without a null check.
        DeviceTrigger deviceTrigger = (DeviceTrigger) triggerChain.getInputParamMap().get("device_trigger");
        JSONObject deviceStatus = (JSONObject) triggerChain.getInputParamMap().get("device_status");

        // 执行类
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_trigger", deviceTrigger);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The output map is already linked into the stored entry, so the result written into it
        // later still shows up under this key.
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 执行主程序
        boolean triggered = DeviceTriggerHelper.checkTriggerActivable(deviceTrigger, deviceStatus);

        newOutputParamsMap.put("device_trigger_activated", triggered);
        return triggered;
    }

}
