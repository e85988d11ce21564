/*
 * Resolves the client for the map the elevator currently reports and publishes it as
 * paladin_lettuce_client for the floor step. It reads device_status from getEleStatusCmp, so that
 * step must run first, maps the status mapId to a service id and that id to a client, and asserts
 * each lookup found something. True is returned once both lookups succeed.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.updateEleInfo;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description: 根据mapId获取PaladinLettuceClient
 */
@Slf4j
@LiteflowComponent(id = GetPaladinLettuceClientByMapZCmp.CMP_NAME, name = "根据mapId获取PaladinLettuceClient")
public class GetPaladinLettuceClientByMapZCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getPaladinLettuceClientByMapZCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        return Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinLettuceClientByMapZCmp.class)).run(deviceChain);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Registering the entry before the lookups means a failed assertion leaves this
        // component's entry with empty output_params.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        JSONObject deviceStatus = (JSONObject) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                , GetEleStatusCmp.CMP_NAME, "device_status");
        // mapId is read with getInteger, so a status without it passes null to the lookup; a null
        // service id then stops the step at the assertion below.
        Integer serviceId = PaladinHelper.getTuskServiceIdByMapId(deviceStatus.getInteger("mapId"));
        Assert.notNull(serviceId, "[MAP_ID]: mapId={} serviceId is nonexistent", deviceStatus.getInteger("mapId"));
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(serviceId);
        Assert.notNull(paladinLettuceClient, "[PALADIN_LETTUCE_CLIENT]: serviceId={} paladinLettuceClient is nonexistent", serviceId);
        // The client object itself is stored, so the floor step casts it back and calls hmget on
        // it directly.
        newOutputParamsMap.put("paladin_lettuce_client", paladinLettuceClient);
        return true;
    }
}
