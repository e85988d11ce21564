/*
 * Acts as a LiteFlow if-node that reports whether the device's current cancel activity has
 * completed. processIf validates the request data and calls run on this class's Spring bean. run
 * fetches the device's current status by name and type plus the chain's activity response, and
 * passes both to JsonParseUtil.complete for the verdict. It then records the inputs, the verdict
 * and a shared group name in the chain's step map under the component id, logs task and activity
 * identifiers when complete, and returns the verdict for branching.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LiteFlow id is the CMP_NAME constant, and the same constant keys this node's step-map entry.
 */
@LiteflowComponent(id = CheckDeviceCancelActivityCompletionCmp.CMP_NAME, name = "取消设备活动是否完成")
public class CheckDeviceCancelActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceCancelActivityCompletionCmp.class);
    public static final String CMP_NAME = "checkDeviceCancelActivityCompletionCmp";
    /**
     * This label is shared verbatim with the charge completion check, so entries from both checks
     * carry the same cmp_group_name.
     */
    public static final String CMP_GROUP_NAME = "设备活动是否完成";


    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceCancelActivityCompletionCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getDeviceName(),
                deviceChain.getDeviceType());
        newInputParamsMap.put("device_status", deviceStatus);

        JSONObject response = RattletrapLiteFlowHelper.getActivityResponse(deviceChain);
        newInputParamsMap.put("activity_response", response);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The verdict depends only on the device status and the activity response. Both are
        // already in the step record, so the record shows exactly what the decision used.
        boolean completed = JsonParseUtil.complete(deviceStatus, response);
        newOutputParamsMap.put("activity_completed", completed);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CheckDeviceCancelActivityCompletionCmp.CMP_NAME, newCmpStepMap);

        // Logging happens only on completion and leaves the result unchanged. task_id,
        // task_detail_id and activity_name are read from the chain's input parameters and are not
        // checked here.
        if (completed) {
            LogUtil.debug(deviceChain.getDeviceName(),
                    "[COMPLETE_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={}",
                    deviceChain.getInputParamMap().get("task_id"),
                    deviceChain.getInputParamMap().get("task_detail_id"),
                    deviceChain.getDeviceName(),
                    deviceChain.getInputParamMap().get("activity_name"));
        }
        return completed;
    }
}
