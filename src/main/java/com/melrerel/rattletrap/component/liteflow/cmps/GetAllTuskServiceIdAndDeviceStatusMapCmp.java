/*
 * Records, as this component's output in the chain's step map, the device statuses that
 * DeviceStatusReqListener groups by tusk service id. The LiteFlow entry point processIf validates
 * the request data, casts it to RattletrapDeviceChain and invokes run on the Spring bean for this
 * class. The boolean that run returns, always true, drives the IF branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(
        id = GetAllTuskServiceIdAndDeviceStatusMapCmp.CMP_NAME,
        name = "获取所有以TuskServiceId为维度的设备状态")
public class GetAllTuskServiceIdAndDeviceStatusMapCmp extends NodeIfComponent {

    /**
     * GetAllTuskServiceIdAndOfflineDeviceStatusMapCmp hands this name to the helper to obtain the
     * status map, so renaming it affects that lookup.
     */
    public static final String CMP_NAME = "getAllTuskServiceIdAndDeviceStatusMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // If the Spring context returns no bean, requireNonNull throws NullPointerException and no
        // step entry is written.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllTuskServiceIdAndDeviceStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        // These are nested concurrent maps from service id to status JSON, keyed by string.
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> tuskServiceIdAndDeviceStatusMap = DeviceStatusReqListener.getDeviceStatusMapByTuskServiceId();
        newOutputParamsMap.put("all_tusk_service_id_and_device_status_map", tuskServiceIdAndDeviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
