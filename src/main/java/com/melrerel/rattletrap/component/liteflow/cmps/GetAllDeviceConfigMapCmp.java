/*
 * Acts as a LiteFlow IF node that always answers true after recording all device configuration in
 * the chain's step records. processIf validates the request data and calls run on the Spring bean
 * of this component. run reads DeviceConfigHelper's two-level map of DeviceConfig values, with
 * string keys at both levels. It stores that map under all_device_config_map, with empty input
 * params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetAllDeviceConfigMapCmp.CMP_NAME, name = "获取所有设备配置信息")
public class GetAllDeviceConfigMapCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetAllDeviceConfigMapCmp.class);

    public static final String CMP_NAME = "getAllDeviceConfigMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        // checkRequestData runs before the cast to RattletrapDeviceChain in the next call, which
        // relies on it having accepted the request data.
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllDeviceConfigMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        // tuskCmpStep - 输入输出
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // tuskCmpStep - input_param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 获取所有设备配置信息
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        Map<String, Map<String, DeviceConfig>> map = DeviceConfigHelper.getMap();
        newOutputParamsMap.put("all_device_config_map", map);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Keyed by CMP_NAME, so a repeated run in one chain overwrites the previous record rather
        // than adding another.
        deviceChain.getTuskCmpStepMap().put(GetAllDeviceConfigMapCmp.CMP_NAME, newCmpStepMap);
        return true;
    }
}
