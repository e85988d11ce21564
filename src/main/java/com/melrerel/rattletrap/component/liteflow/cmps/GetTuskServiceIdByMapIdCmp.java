/*
 * Resolves the tusk service id for the chain's map_id input and records it as a step under CMP_ID,
 * where later components such as GetPaladinLettuceClientByTuskServiceIdCmp read it. processIf
 * validates the request and passes the chain to run through the Spring bean. run either returns
 * true or throws, so a normal return never selects the false branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据mapId获取tuskServiceId
 */
@LiteflowComponent(id = GetTuskServiceIdByMapIdCmp.CMP_ID, name = "根据mapId获取tuskServiceId")
public class GetTuskServiceIdByMapIdCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetTuskServiceIdByMapIdCmp.class);
    /**
     * componentId
     */
    public final static String CMP_ID = "getTuskServiceIdByMapIdCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetTuskServiceIdByMapIdCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // A missing map_id becomes "" through Objects.toString, so absent and empty values both
        // fail the check below and abort the chain with an exception naming the chain id.
        String mapId = Objects.toString(deviceChain.getInputParamMap().get("map_id"), "");
        if (StringUtil.isEmpty(mapId)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s mapId is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("map_id", mapId);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // map_id must be numeric text: "42" becomes 42, while "abc" makes Integer.valueOf throw
        // NumberFormatException before the lookup runs.
        Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapId(Integer.valueOf(mapId));
        // A map id with no tusk service is an error rather than a false result, and the message
        // carries both chainId and mapId.
        if (null == tuskServiceId) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s mapId=%s tuskServiceId is nonexistent", deviceChain.getChainId(), mapId);
            throw new Exception(msg);
        }
        newOutputParamsMap.put("tusk_service_id", tuskServiceId);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stored under CMP_ID, the key later steps use to find tusk_service_id.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
