/*
 * Decides, as a LiteFlow if-node, whether the roller is still running the command the chain
 * issued. processIf checks the request data and passes the RattletrapDeviceChain to run on the
 * Spring bean of this class. run gathers the command seqs, activity state, lhd status and action
 * from the chain's input map into a step record. It compares them with the status the roller
 * reports, stores the record under CMP_ID and returns the result that picks the branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.enums.AgvRollerStatEnum;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @classname CheckRollerDoExecutionCmp
 */
@Slf4j
@LiteflowComponent(id = CheckRollerDoExecutionCmp.CMP_ID, name = CheckRollerDoExecutionCmp.CMP_NAME)
public class CheckRollerDoExecutionCmp extends NodeIfComponent {
    public static final String CMP_ID = "checkRollerDoExecutionCmp";
    public static final String CMP_NAME = "机器人辊筒是否运行中";

    @Override
    public boolean processIf() throws Exception {
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.
                requireNonNull(SpringContextUtil.getBean(CheckRollerDoExecutionCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * 判断辊筒是否运行中
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Only cmd_seq and the activity state are checked; if either is missing, run throws before
        // anything is recorded.
        String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");
        if (StringUtil.isEmpty(cmdSeq)) {
            throw new Exception("cmdSeq is nonexistent");
        }
        newInputParamsMap.put("cmd_seq", cmdSeq);
        RattletrapDeviceActivityState activityState = (RattletrapDeviceActivityState) deviceChain.getInputParamMap().get("device_activity_state");
        Assert.notNull(activityState, "activityState is null");
        newInputParamsMap.put("device_activity_state", activityState);
        JSONObject lhdStatus = (JSONObject) deviceChain.getInputParamMap().get("lhd_status");
        newInputParamsMap.put("lhd_status", lhdStatus);
        // Unlike cmd_seq, this value and the ones below go through String.valueOf, so an absent
        // entry becomes the text "null" rather than throwing.
        String rattletrapCmdSeq = String.valueOf(deviceChain.getInputParamMap().get("rattletrap_cmd_seq"));
        newInputParamsMap.put("rattletrap_cmd_seq", rattletrapCmdSeq);
        // The input map is attached before its last entries are put; those entries still appear
        // because the record holds the same map object.
        newCmpStepMap.put("input_params", newInputParamsMap);
        String lhdAction = String.valueOf(deviceChain.getInputParamMap().get("lhd_action"));
        newInputParamsMap.put("lhd_action", lhdAction);
        String robotName = String.valueOf(deviceChain.getInputParamMap().get("robot_name"));
        newInputParamsMap.put("robot_name", robotName);
        String lhd = String.valueOf(deviceChain.getInputParamMap().get("lhd"));
        newInputParamsMap.put("lhd", lhd);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Expected roller stat for this action while it is executing; the completion check uses
        // the completed status here instead.
        int rollerStat = AgvRollerStatEnum.getRollerStatByActionAndStatus(lhdAction, TaskStatusLegoEnum.EXECUTING.getStatus());
        // True only when the reported stat matches (stat is unboxed, so it must be set), the
        // reported cmd_seq equals the seq sent to the roller, and the activity state still carries
        // cmd_seq.
        boolean executing = rollerStat == lhdStatus.getInteger("stat")
                && StringUtil.isEquals(lhdStatus.getString("cmd_seq"), rattletrapCmdSeq)
                && StringUtil.isEquals(activityState.getCmdSeq(), cmdSeq);

        // Logs the requested and reported values side by side, only when the roller is running.
        if (executing) {
            LogUtil.debug(
                    robotName,
                    "[ROLLER_DO_EXECUTION]: deviceName={} lhdAction={} request=[rollerId={} rollerStat={} rollerSeq={} cmdSeq={}] " +
                            "response=[rollerId={} rollerStat={} rollerSeq={} activityStateCmdSeq={}]",
                    robotName, lhdAction, lhd, rollerStat, rattletrapCmdSeq, cmdSeq, lhd, lhdStatus.getInteger("stat"),
                    lhdStatus.getString("cmd_seq"), activityState.getCmdSeq()
            );
        }
        newOutputParamsMap.put("executing", executing);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        // Writes the seq, which may be the text "null", back into the input map for later nodes.
        deviceChain.getInputParamMap().put("rattletrap_cmd_seq", rattletrapCmdSeq);
        return executing;
    }
}
