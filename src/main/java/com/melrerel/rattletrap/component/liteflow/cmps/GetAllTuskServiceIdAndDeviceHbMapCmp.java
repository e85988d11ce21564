/*
 * Takes the heartbeat map that DeviceHbReqListener groups by tusk service id and records it as
 * this component's output in the chain's step map. processIf checks the request data, casts it to
 * RattletrapDeviceChain and calls run on this class's Spring bean. It returns run's result, which
 * is always true, to the LiteFlow IF expression.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(
        id = GetAllTuskServiceIdAndDeviceHbMapCmp.CMP_NAME,
        name = "获取所有以TuskServiceId为维度的设备心跳")
public class GetAllTuskServiceIdAndDeviceHbMapCmp extends NodeIfComponent {

    /**
     * Names both the LiteFlow node and the step-map entry;
     * GetAllTuskServiceIdAndOfflineDeviceStatusMapCmp passes this name to the helper when it
     * fetches heartbeats.
     */
    public static final String CMP_NAME = "getAllTuskServiceIdAndDeviceHbMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllTuskServiceIdAndDeviceHbMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        // Outer keys are integer service ids, and each inner map holds heartbeat JSON objects by
        // string key. The map is stored as returned, with no filtering here.
        HashMap<Integer, HashMap<String, JSONObject>> tuskServiceIdAndDeviceHbMap = DeviceHbReqListener.getTuskServiceDeviceHbMap();
        newOutputParamsMap.put("all_tusk_service_id_and_device_hb_map", tuskServiceIdAndDeviceHbMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
