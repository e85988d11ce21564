/*
 * Records a step entry for the robot roller action on the shared device chain, keyed by this
 * component's id. process checks and casts the request data, then hands the chain to run on the
 * Spring-managed instance of this class. run copies lhd_action from the chain's input parameters
 * into a fresh step map, leaves output_params empty and stores the map in the chain's step map.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @Project: tusk
 * @Description: 等待机器人辊筒执行成功
 */
@Slf4j
@LiteflowComponent(id = WaitingRollerDoSuccessCmp.CMP_ID, name = WaitingRollerDoSuccessCmp.CMP_NAME)
public class WaitingRollerDoSuccessCmp extends NodeComponent {

    public static final String CMP_ID = "waitingRollerDoSuccessCmp";
    public static final String CMP_NAME = "等待机器人辊筒执行成功";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        // run is invoked on the bean the Spring context returns for this class, not on this
        // instance; requireNonNull throws NullPointerException if that lookup yields null.
        Objects.requireNonNull(SpringContextUtil.getBean(WaitingRollerDoSuccessCmp.class)).run(deviceChain);
    }

    private void run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // A missing key gives null, which the emptiness check rejects; a non-string value throws
        // ClassCastException here.
        String lhdAction = (String) deviceChain.getInputParamMap().get("lhd_action");
        if (StringUtil.isEmpty(lhdAction)) {
            throw new Exception("lhdAction is nonexistent");
        }
        newInputParamsMap.put("lhd_action", lhdAction);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Putting under CMP_ID replaces any earlier entry this component left on the same chain.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
    }
}
