/*
 * Matches the elevator names requested on the chain against the area device configurations and
 * publishes a name-to-config map as ele_name_area_config_map, which the status step reads. It
 * takes ele_device_list from the chain's input parameters, filters the configured list down to
 * those names and asserts that every requested name was found. A true result is returned whenever
 * no assertion or stream error is raised.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.updateEleInfo;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description: 获取电梯区域
 */
@Slf4j
@LiteflowComponent(id = GetElevatorAreaCmp.CMP_NAME, name = "获取电梯区域")
public class GetElevatorAreaCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getElevatorAreaCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        return Objects.requireNonNull(SpringContextUtil.getBean(GetElevatorAreaCmp.class)).run(deviceChain);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        // The list is used as given; if it is null and the area config list has entries, the
        // filter throws NullPointerException.
        List<String> deviceNames = (List<String>) deviceChain.getInputParamMap().get("ele_device_list");
        List<MapDeviceConfig> areaDeviceConfigList = MapDeviceConfigHelper.getAreaDeviceConfigList();
        Assert.notNull(areaDeviceConfigList, "[DEVICE_AREA_CONFIG]: areaDeviceConfigList=null");
        Map<String, MapDeviceConfig> deviceNameAndAreaMap = areaDeviceConfigList
                .stream()
                .filter(areaDeviceConfig -> deviceNames.contains(areaDeviceConfig.getDeviceName()))
                .collect(Collectors.toMap(MapDeviceConfig::getDeviceName, mapDeviceConfig -> mapDeviceConfig));
        // Example: ele_device_list [E1, E2] with only E1 configured gives a map of size 1 against
        // 2 names, so the assertion fails; a name listed twice also fails, since the map holds it
        // once.
        Assert.isTrue(ObjectUtil.equals(deviceNames.size(), deviceNameAndAreaMap.size())
                , "[DEVICE_CHAIN]: chainId={} deviceNames={} corresponding area is nonexistent"
                , deviceChain.getChainId(), deviceNames
        );
        newOutputParamsMap.put("ele_name_area_config_map", deviceNameAndAreaMap);
        return true;
    }
}
