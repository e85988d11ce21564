/*
 * Looks up a device's activity, identified by the device_name and device_type entries of the
 * chain's input parameters, and records it in the step map. processIf validates the request data
 * and calls run on this class's Spring bean. run checks both inputs, fetches the list from
 * ExecutingRattletrapDeviceActivityHelper, converts its first element to RattletrapDeviceActivity
 * and returns true. It throws an Exception instead when an input is empty or the list is empty.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * 通过设备名称和设备类型获取设备活动
 */
@Slf4j
@LiteflowComponent(
        id = GetDeviceActivityByDeviceNameAndDeviceTypeCmp.CMP_ID,
        name = GetDeviceActivityByDeviceNameAndDeviceTypeCmp.CMP_NAME)
public class GetDeviceActivityByDeviceNameAndDeviceTypeCmp extends NodeIfComponent {
    /**
     * Unlike the neighbouring components, this component uses CMP_ID as both the node id and the
     * step-map key; CMP_NAME holds the display name.
     */
    public static final String CMP_ID = "getDeviceActivityByDeviceNameAndDeviceTypeCmp";
    public static final String CMP_NAME = "通过设备名称和设备类型获取设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceActivityByDeviceNameAndDeviceTypeCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Objects.toString maps a missing or null value to "", so an absent key fails the isEmpty
        // check and raises the exception below.
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("deviceName is nonexistent");
        }
        newInputParamsMap.put("device_name", deviceName);
        String deviceType = Objects.toString(deviceChain.getInputParamMap().get("device_type"), "");
        if (StringUtil.isEmpty(deviceType)) {
            throw new Exception("deviceType is nonexistent");
        }
        newInputParamsMap.put("device_type", deviceType);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // A null or empty list makes run throw with a message naming the device, so processIf
        // propagates the failure rather than returning false.
        List<?> list = ExecutingRattletrapDeviceActivityHelper.getList(deviceName, deviceType);
        if (CollectionUtil.isEmpty(list)) {
            String msg = String.format("设备%s没有设备活动", deviceName);
            throw new Exception(msg);
        }
        // Only the first element is used; round-tripping it through fastjson turns whatever
        // element type the helper returns into a new RattletrapDeviceActivity.
        RattletrapDeviceActivity deviceActivity = JSON.parseObject(JSON.toJSONString(list.get(0)), RattletrapDeviceActivity.class);
        newOutputParamsMap.put("device_activity", deviceActivity);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
