/*
 * Publishes the list from PaladinHelper.getPaladinLettuceClientList as this component's output in
 * the chain's step map. As a LiteFlow IF node, processIf validates the request data, casts it to
 * RattletrapDeviceChain and delegates to run on the Spring-managed bean of this class. run's
 * result becomes the branch decision.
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
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(
        id = GetAllPaladinLettuceClientCmp.CMP_NAME,
        name = "获取所有Paladin的redis客户端")
public class GetAllPaladinLettuceClientCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getAllPaladinLettuceClientCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run always returns true, so an IF expression using this node always takes its true
        // branch unless run throws.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllPaladinLettuceClientCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        // The step entry keeps insertion order: device_name, input_params (always empty here),
        // then output_params.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        newOutputParamsMap.put("all_paladin_lettuce_client", paladinLettuceClientList);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Storing under CMP_NAME replaces any entry this component wrote earlier in the same
        // chain.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
