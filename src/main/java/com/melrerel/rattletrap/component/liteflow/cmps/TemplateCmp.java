/*
 * A skeleton IF node for the chain: processIf checks the request data and delegates to run on the
 * Spring bean. run records a step entry holding only the device name and empty parameter maps,
 * then always answers true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(id = TemplateCmp.CMP_ID, name = TemplateCmp.CMP_NAME)
public class TemplateCmp extends NodeIfComponent {
    public static final String CMP_ID = "templateCmp";
    public static final String CMP_NAME = "模板";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(TemplateCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Unlike the send components, the entry is keyed by CMP_ID ("templateCmp"). Its input and
        // output maps stay empty.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);


        // A constant true means an IF that uses this node always takes its true branch.
        return true;
    }
}
