/*
 * Turns the numeric mode in the elevator status into a label and publishes it as ele_mode. It
 * reads device_status from getEleStatusCmp, which must have run earlier on the same chain, and
 * returns true on every path that finishes.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.updateEleInfo;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description: 获取电梯模式
 */
@Slf4j
@LiteflowComponent(id = GetElevatorModeCmp.CMP_NAME, name = "获取电梯模式")
public class GetElevatorModeCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getElevatorModeCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        return Objects.requireNonNull(SpringContextUtil.getBean(GetElevatorModeCmp.class)).run(deviceChain);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The entry is registered before the status is read; ele_mode is added afterwards through
        // the shared output map reference.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        JSONObject deviceStatus = (JSONObject) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                , GetEleStatusCmp.CMP_NAME, "device_status");
        // The empty string remains when the status has no mode field.
        String elevatorMode = "";
        Integer mode = deviceStatus.getInteger("mode");
        if (ObjectUtil.isNotNull(mode)) {
            // Only mode 1 maps to AGV; any other number, for example 0 or 2, maps to MANUAL.
            elevatorMode = (mode == 1) ? "AGV" : "MANUAL";
        }
        newOutputParamsMap.put("ele_mode", elevatorMode);
        return true;
    }
}
