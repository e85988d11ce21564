/*
 * Fills the chain's device_status input after waiting for pending values, and converts it to a
 * JSONObject. run records a step entry and asks RattletrapLiteFlowHelper to update the chain's
 * future parameters for this device. It then waits on deviceChain for the chain's input keys, with
 * TIME_OUT as the limit, before reading device_status. The converted value is written to its
 * output_params and also back into the input map, where it replaces the raw object.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

@LiteflowComponent(id = GetDeviceStatusCmp.CMP_NAME, name = "获取设备状态")
public class GetDeviceStatusCmp extends NodeComponent {
    public static final String CMP_NAME = "getDeviceStatusCmp";
    /**
     * The wait limit passed to waitFutureObj together with the chain's input keys.
     */
    private static final Integer TIME_OUT = 3;

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceStatusCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 【入参映射】
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);


        RattletrapLiteFlowHelper.updateFutureParam(deviceChain.getDeviceType(), deviceChain.getDeviceName(), deviceChain);
        // 入参的key
        List<String> chainInputParamKeys = RattletrapLiteFlowHelper.getChainInputParamKeys(deviceChain.getChainId());
        // Runs after updateFutureParam and before device_status is read. The keys come from the
        // chain configuration for this chainId.
        deviceChain.waitFutureObj(chainInputParamKeys, TIME_OUT);
        Object deviceStatusObj = deviceChain.getInputParamMap().get("device_status");
        // Serialising and parsing again turns whatever type device_status holds into a new
        // JSONObject.
        JSONObject deviceStatus = JSONObject.parseObject(JSONObject.toJSONString(deviceStatusObj));

        newOutputParamsMap.put("device_status", deviceStatus);
        // 更新chain入参
        deviceChain.getInputParamMap().put("device_status", deviceStatus);

        return true;
    }
}
