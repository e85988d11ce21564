/*
 * Acts as a LiteFlow IF node that always answers true after recording device registration data in
 * the chain's step records. processIf validates the request data and calls run on the Spring bean
 * of this component. run reads a two-level map of JSONObject values, with string keys at both
 * levels, from DeviceRegReqListener. It stores that map under all_device_reg_info_map, with empty
 * input params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetAllDeviceRegInfoMapCmp.CMP_NAME, name = "获取所有设备注册信息")
public class GetAllDeviceRegInfoMapCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetAllDeviceRegInfoMapCmp.class);

    public static final String CMP_NAME = "getAllDeviceRegInfoMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // The bean lookup result is checked with requireNonNull, so a missing bean fails with a
        // NullPointerException before run is reached.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllDeviceRegInfoMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        // tuskCmpStep - 输入输出
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // tuskCmpStep - input_param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 获取所有设备注册信息常量
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The map is read through a static method, so unlike the alarm lookup no bean is resolved
        // here.
        Map<String, Map<String, JSONObject>> allDeviceRegInfoMap = DeviceRegReqListener.getDeviceTypeAndRegInfoMap();
        newOutputParamsMap.put("all_device_reg_info_map", allDeviceRegInfoMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Keyed by CMP_NAME; a repeated run in one chain overwrites the earlier record.
        deviceChain.getTuskCmpStepMap().put(GetAllDeviceRegInfoMapCmp.CMP_NAME, newCmpStepMap);
        return true;
    }
}
