/*
 * Writes a step entry for this component into the chain's step map, holding the device name and
 * empty input and output parameter maps. processIf validates the request data, casts it to
 * RattletrapDeviceChain and calls run on this class's Spring bean.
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
@LiteflowComponent(
        id = GetAndGroupDeviceActivityCmp.CMP_NAME,
        name = "获取所有设备活动并分组")
public class GetAndGroupDeviceActivityCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getAndGroupDeviceActivityCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run returns true unconditionally, so an IF expression over this node always follows its
        // true branch.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAndGroupDeviceActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        // Readers of this entry find output_params present but with no keys.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
