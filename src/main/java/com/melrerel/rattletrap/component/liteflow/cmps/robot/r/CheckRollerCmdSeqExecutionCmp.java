/*
 * Decides, as a LiteFlow if-node, whether the roller command seq held in the chain's input map
 * matches the seq that the lhd status reports. processIf checks the request data, then hands the
 * RattletrapDeviceChain to run on the Spring bean of this class. run records its inputs and its
 * result in the chain's step map under CMP_ID. It returns the match, which picks the branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @classname CheckRollerCmdSeqExecutionCmp
 */
@Slf4j
@LiteflowComponent(id = CheckRollerCmdSeqExecutionCmp.CMP_ID, name = CheckRollerCmdSeqExecutionCmp.CMP_NAME)
public class CheckRollerCmdSeqExecutionCmp extends NodeIfComponent {
    public static final String CMP_ID = "checkRollerCmdSeqExecutionCmp";
    public static final String CMP_NAME = "机器人辊筒指令是否执行中";

    @Override
    public boolean processIf() throws Exception {
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Goes through the bean from the Spring context instead of this instance; a missing bean
        // stops with a NullPointerException.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckRollerCmdSeqExecutionCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 判断辊筒指令是否执行
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject lhdStatus = (JSONObject) deviceChain.getInputParamMap().get("lhd_status");
        newInputParamsMap.put("lhd_status", lhdStatus);
        // String.valueOf turns an absent entry into the text "null", and that text is both
        // compared and written back below.
        String rattletrapCmdSeq = String.valueOf(deviceChain.getInputParamMap().get("rattletrap_cmd_seq"));
        newInputParamsMap.put("rattletrap_cmd_seq", rattletrapCmdSeq);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // lhd_status must be present, since its seq is read directly; for example, a reported seq
        // "7" and a command seq "7" give true.
        boolean executing = StringUtil.isEquals(lhdStatus.getString("seq"), rattletrapCmdSeq);
        newOutputParamsMap.put("executing", executing);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        deviceChain.getInputParamMap().put("rattletrap_cmd_seq", rattletrapCmdSeq);
        return executing;
    }
}
