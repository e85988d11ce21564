/*
 * Looks up the live status and configuration of the elevator picked by the area step and publishes
 * both as outputs, which the mode, floor and client steps read as device_status. It reads
 * getElevatorAreaCmp's ele_name_area_config_map, so that step must run earlier on the same chain.
 * run returns true on every path that finishes; a failed lookup surfaces as an exception instead
 * of a false branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.updateEleInfo;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description: 获取电梯状态
 */
@Slf4j
@LiteflowComponent(id = GetEleStatusCmp.CMP_NAME, name = "获取电梯状态")
public class GetEleStatusCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getEleStatusCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        return Objects.requireNonNull(SpringContextUtil.getBean(GetEleStatusCmp.class)).run(deviceChain);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The entry is registered before any lookup and the output map is filled later through the
        // same reference, so a failed assertion below leaves this component's entry with empty
        // output_params.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        Map<String, MapDeviceConfig> eleNameAndConfigMap = (Map<String, MapDeviceConfig>) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                , GetElevatorAreaCmp.CMP_NAME, "ele_name_area_config_map");
        // Only the first entry is used: with several elevators it follows that map's iteration
        // order, not the order of ele_device_list, and an empty map makes next() throw
        // NoSuchElementException.
        MapDeviceConfig mapDeviceConfig = eleNameAndConfigMap.entrySet().iterator().next().getValue();
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(mapDeviceConfig.getDeviceName(), mapDeviceConfig.getDeviceType());
        // Both assertions report the device name and type from the area config, so a missing
        // status or config stops the chain with the elevator identified.
        Assert.notNull(deviceStatus, "[DEVICE_STATUS]: deviceName={} deviceType={} deviceStatus is nonexistent", mapDeviceConfig.getDeviceName(), mapDeviceConfig.getDeviceType());
        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(mapDeviceConfig.getDeviceName(), mapDeviceConfig.getDeviceType());
        Assert.notNull(deviceConfig, "[DEVICE_CONFIG]: deviceName={} deviceType={} deviceConfig is nonexistent", mapDeviceConfig.getDeviceName(), mapDeviceConfig.getDeviceType());
        newOutputParamsMap.put("device_status", deviceStatus);
        newOutputParamsMap.put("device_config", deviceConfig);
        return true;
    }
}
