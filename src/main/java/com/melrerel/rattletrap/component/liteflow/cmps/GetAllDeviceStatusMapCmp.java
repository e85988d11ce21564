/*
 * Copies the device status map held by DeviceStatusReqListener into the chain's step map, so later
 * steps in the same LiteFlow chain can read it. process checks the request data, then calls run on
 * the Spring bean for this class with the request cast to RattletrapDeviceChain. run builds a step
 * entry with the device name, empty input parameters and the status map as output, and stores it
 * under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(
        id = GetAllDeviceStatusMapCmp.CMP_NAME,
        name = "获取所有设备状态")
public class GetAllDeviceStatusMapCmp extends NodeComponent {

    /**
     * Serves both as the LiteFlow node id and as the key of this component's entry in the step
     * map.
     */
    public static final String CMP_NAME = "getAllDeviceStatusMapCmp";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // As a plain NodeComponent, process returns nothing, so run's boolean result is dropped; a
        // null bean lookup fails with NullPointerException.
        Objects.requireNonNull(SpringContextUtil.getBean(GetAllDeviceStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        Map<String, JSONObject> deviceStatusMap = DeviceStatusReqListener.getMap();
        newOutputParamsMap.put("device_status_map", deviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
