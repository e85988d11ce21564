/*
 * Records the chain's device name, device type and activity uid as inputs and the activity's
 * network protocol, as returned by RattletrapLiteFlowHelper.getActivityProtocol, as output,
 * storing both under CMP_ID in the chain's step map; the if-node always returns true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取设备活动网络协议类型
 */
@LiteflowComponent(id = GetDeviceActivityProtocolCmp.CMP_ID, name = GetDeviceActivityProtocolCmp.CMP_NAME)
public class GetDeviceActivityProtocolCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetDeviceActivityProtocolCmp.class);

    public static final String CMP_ID = "getDeviceActivityProtocolCmp";
    public static final String CMP_NAME = "获取设备活动网络协议类型";

    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();

        // 验证请求参数
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run is called on the Spring-managed instance of this class after checkRequestData, with
        // the request data cast to RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceActivityProtocolCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // LiteFlow框架，组件-输出-参数配置
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        // The uid is read from the chain by the helper, the same way in every component here.
        newInputParamsMap.put("activity_uid", RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 获取网络协议类型
        String protocol = RattletrapLiteFlowHelper.getActivityProtocol(deviceChain);

        // 将协议类型添加到输出属性当中
        newOutputParamsMap.put("activity_protocol", protocol);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Later components read the protocol from this step's output_params under the key
        // "activity_protocol".
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        // Always true, so the if-node always takes its true branch.
        return true;
    }
}
