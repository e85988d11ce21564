/*
 * Attaches a task summary to a single device status when that device's activity is not complete
 * yet. processIf checks the request and calls run on the Spring bean of this class. run collects
 * the status, the activity and the command status, each produced by an earlier step in the chain.
 * It asks RattletrapLiteFlowHelper.isActivityCompleted whether a task must be added. The result is
 * recorded under CMP_NAME, and run always returns true once it finishes.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hyjal增加任务信息, 单个
 */
@LiteflowComponent(id = AddTaskInfo2HyjalDeviceStatusCmp.CMP_NAME, name = "hyjal设备状态增加任务信息")
public class AddTaskInfo2HyjalDeviceStatusCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(AddTaskInfo2HyjalDeviceStatusCmp.class);

    public static final String CMP_NAME = "addTaskInfo2HyjalDeviceStatusCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // The cast requires the request data to be a RattletrapDeviceChain, and requireNonNull
        // throws if the Spring context yields no bean.
        return Objects.requireNonNull(SpringContextUtil.getBean(AddTaskInfo2HyjalDeviceStatusCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Reads the single status that the step named
        // getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp recorded in the chain's
        // step map.
        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getChainId(), "getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_status", deviceStatus);
        JSONObject deviceActivity = RattletrapLiteFlowHelper.getDeviceActivity(deviceChain.getChainId(), "getPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_activity", deviceActivity);
        // Unlike the two lookups above, this one takes the whole chain together with an output
        // key, device_cmd_sts.
        Object deviceCmdSts = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceCmdStatusCmp", "device_cmd_sts");
        newInputParamsMap.put("device_cmd_sts", deviceCmdSts);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The task is attached only when isActivityCompleted, given the command status and the
        // activity, reports the activity as not finished; otherwise no task is added to the
        // status.
        if (!RattletrapLiteFlowHelper.isActivityCompleted(deviceCmdSts, deviceActivity)) {
            JSONObject taskInfo = new JSONObject();
            // Falls back to the chain's device name as taskId when the activity carries no taskId.
            taskInfo.put("taskId", (StringUtil.isEmpty(deviceActivity.getString("taskId")) ? deviceChain.getDeviceName() : deviceActivity.getString("taskId")));
            // The activity's name is reported as the task status.
            taskInfo.put("taskStatus", deviceActivity.getString("name"));
            taskInfo.put("targetPoint", deviceActivity.getString("targetPoint"));
            deviceStatus.put("task", taskInfo);
        }
        // The same status object is logged as input, so both entries show the task once it is
        // added.
        newOutputParamsMap.put("device_status", deviceStatus);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
