/*
 * Acts as a LiteFlow if-node that confirms a processing chain is configured for the current device
 * and records the lookup in the chain's step map. processIf validates the request data, then calls
 * run on the Spring-managed bean with the request cast to RattletrapDeviceChain. run gets the
 * device config from the helper using the chain id and the step map. It resolves a chain id from
 * that config's device name and the area activity type, then either throws or returns true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceChainConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description  检查设备流程配置是否存在
 */
@LiteflowComponent(id = CheckExistDeviceChainConfigCmp.CMP_NAME, name = "检查设备流程配置是否存在")
public class CheckExistDeviceChainConfigCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(CheckExistDeviceChainConfigCmp.class);

    public static final String CMP_NAME = "checkExistDeviceChainConfigCmp";


    // 【节点判断组件的执行逻辑】
    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 执行本组件，检查设备流程配置
        boolean areaChainResult = Objects.requireNonNull(SpringContextUtil.getBean(CheckExistDeviceChainConfigCmp.class)).run((RattletrapDeviceChain) requestData);
        return areaChainResult;
    }


    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 设置组件步骤信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        // The device config comes from the helper reading the step map, so it depends on what
        // earlier steps of the same chain stored there.
        MapDeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceChain.getChainId(), deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_config", deviceConfig);
        newInputParamsMap.put("area_activity_type", RattletrapLiteFlowHelper.getAreaActivityType(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        // The lookup key is the config's device name, not the chain's own device name, plus the
        // activity type converted to text.
        String chainId = DeviceChainConfigHelper.getChainId(deviceConfig.getDeviceName(), String.valueOf(RattletrapLiteFlowHelper.getAreaActivityType(deviceChain)));
        // An empty chain id aborts the chain with an exception instead of returning false.
        if (StringUtil.isEmpty(chainId)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceName=%s chainMode=%s chainId is nonexistent", chainId, deviceChain.getDeviceName(), RattletrapLiteFlowHelper.getAreaActivityType(deviceChain));
            throw new Exception(msg);
        }

        newOutputParamsMap.put("area_chain_id", chainId);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将组件步骤信息添加到流程的步骤集合中
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // Returns true on every path that does not throw.
        return true;

    }
}
