/*
 * Runs the sendRollerRollActivityChain LiteFlow chain for the robot named in robot_name. run
 * records its step and builds a new chain object copied from the current one. The copy is renamed
 * to the robot and pointed at that chain id, then executed through RattletrapLiteFlowService. The
 * node fails with an exception as soon as a returned step reports no success.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 发送机器人辊筒指令
 */
@LiteflowComponent(id = SendCmd2RobotRollerCmp.CMP_ID, name = SendCmd2RobotRollerCmp.CMP_NAME)
public class SendCmd2RobotRollerCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(SendCmd2RobotRollerCmp.class);
    public static final String CMP_ID = "sendCmd2RobotRollerCmp";
    public static final String CMP_NAME = "发送机器人辊筒指令";
    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(SendCmd2RobotRollerCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // String.valueOf gives the text "null" when robot_name is missing, and that text becomes
        // the sub-chain's device name.
        String robotName = String.valueOf(deviceChain.getInputParamMap().get("robot_name"));
        newInputParamsMap.put("robot_name", robotName);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // This node has no outputs, so the output map stays empty.
        newCmpStepMap.put("output_params", newOutputParamsMap);

        RattletrapDeviceChain newDeviceChain = new RattletrapDeviceChain();
        // Spring's copyProperties copies references, so map-valued properties such as the input
        // map and step map are shared with the sub-chain, and the sub-chain's writes land in this
        // chain's maps.
        BeanUtils.copyProperties(deviceChain, newDeviceChain);
        newDeviceChain.setDeviceName(robotName);
        newDeviceChain.setChainId("sendRollerRollActivityChain");
        // The step is recorded before the sub-chain runs, so the entry exists even when the
        // sub-chain fails and is visible through the shared step map.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        // Each returned JSON object is read for isSuccess, nodeName and exception.
        List<JSONObject> resList = rattletrapLiteFlowService.executeBusiness(newDeviceChain);
        for (JSONObject cmpStep : resList) {
            // getBoolean returns null when isSuccess is absent, and unboxing that null throws
            // NullPointerException. The first failing step ends the loop, so only that failure is
            // reported.
            if (!cmpStep.getBoolean("isSuccess")) {
                String msg = String.format("chainId=%s cmpName=%s %s", newDeviceChain.getChainId(), cmpStep.getString("nodeName"), cmpStep.getString("exception"));
                throw new Exception(msg);
            }
        }
    }
}
