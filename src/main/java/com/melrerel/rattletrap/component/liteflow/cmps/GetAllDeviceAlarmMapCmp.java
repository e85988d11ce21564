/*
 * Acts as a LiteFlow IF node that always answers true after recording device alarm data in the
 * chain's step records. processIf validates the request data and calls run on the Spring bean of
 * this component. run fetches the deviceAlarmReqListener bean by name and takes its map of
 * JSONObject values keyed by string. It stores that map under all_device_alarm_map, with empty
 * input params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetAllDeviceAlarmMapCmp.CMP_NAME, name = "获取所有设备告警信息")
public class GetAllDeviceAlarmMapCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetAllDeviceAlarmMapCmp.class);

    public static final String CMP_NAME = "getAllDeviceAlarmMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllDeviceAlarmMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        // tuskCmpStep - 输入输出
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // tuskCmpStep - input_param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 获取所有设备告警信息
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The bean is looked up by name and cast, so a bean with that name but of another type
        // fails here with a ClassCastException.
        DeviceAlarmReqListener deviceAlarmReqListener = (DeviceAlarmReqListener) SpringContextUtil.getBean("deviceAlarmReqListener");
        Map<String, JSONObject> allDeviceAlarmMap = deviceAlarmReqListener.getMap();
        newOutputParamsMap.put("all_device_alarm_map", allDeviceAlarmMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // The record goes under CMP_NAME, so a second run in the same chain replaces the earlier
        // record.
        deviceChain.getTuskCmpStepMap().put(GetAllDeviceAlarmMapCmp.CMP_NAME, newCmpStepMap);
        return true;
    }
}
