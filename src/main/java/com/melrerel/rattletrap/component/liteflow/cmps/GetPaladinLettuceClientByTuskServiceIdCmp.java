/*
 * Looks up the PaladinLettuceClient for the chain's tusk service id, acting as a LiteFlow if-node.
 * The tusk service id does not come from the request. It is read from the step record that
 * GetTuskServiceIdByMapIdCmp left in the chain's tusk step map, so that component must run earlier
 * in the same chain. The result is stored as a step record under CMP_ID with device_name,
 * input_params and output_params, and later components can take the client from output_params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据tuskServiceId获取paladinRedis客户端
 */
@LiteflowComponent(id = GetPaladinLettuceClientByTuskServiceIdCmp.CMP_ID, name = "根据tuskServiceId获取paladinRedis客户端")
public class GetPaladinLettuceClientByTuskServiceIdCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetPaladinLettuceClientByTuskServiceIdCmp.class);
    /**
     * componentId
     */
    public final static String CMP_ID = "getPaladinLettuceClientByTuskServiceIdCmp";

    @Override
    public boolean processIf() throws Exception {
        // processIf checks the request data for this chain, casts it to RattletrapDeviceChain and
        // calls run on the instance held in the Spring context; requireNonNull turns a missing
        // bean into a NullPointerException, and the if-result is run's return value, which is true
        // whenever nothing throws.
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinLettuceClientByTuskServiceIdCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Read from the output of the GetTuskServiceIdByMapIdCmp step, not from the chain's input
        // params.
        Integer tuskServiceId = RattletrapLiteFlowHelper.getTuskServiceId(deviceChain.getChainId(),
                GetTuskServiceIdByMapIdCmp.CMP_ID, deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("tusk_service_id", tuskServiceId);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The returned client is stored as is, null included; this step performs no check on it.
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        newOutputParamsMap.put("paladin_lettuce_client", paladinLettuceClient);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Keyed by CMP_ID, so running this component twice in one chain replaces the earlier
        // record.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
