/*
 * Decides whether a scan-tray-code activity has finished and, if it has, passes on the scanned
 * tray id. run reads the activity response, then awaits a scan message under a key built from the
 * device name. With no message the result is false. Otherwise it is true only when
 * JsonParseUtil.complete accepts the device status and activity response and the message's cmd_seq
 * equals the chain's cmd_seq. Inputs, verdict and any tray id go into the chain's step map under
 * CMP_NAME, and processIf returns the verdict as the IF branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.FutureHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 扫托盘码设备活动是否完成
 */
@LiteflowComponent(id = CheckDeviceScanTrayCodeActivityCompletionCmp.CMP_NAME, name = "扫托盘码设备活动是否完成")
public class CheckDeviceScanTrayCodeActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceScanTrayCodeActivityCompletionCmp.class);

    public static final String CMP_NAME = "checkDeviceScanTrayCodeActivityCompletionCmp";

    public static final String CMP_GROUP_NAME = "设备活动是否完成";

    /**
     * Prefix of the per-device future key; for a device named agv01 the key is
     * scan_tray_code_msg_id_agv01.
     */
    public static final String SCAN_TRAY_CODE_MSG_ID = "scan_tray_code_msg_id_";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Runs on the Spring bean of this class; a missing bean or a request of another type fails
        // before run starts.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceScanTrayCodeActivityCompletionCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject response = RattletrapLiteFlowHelper.getActivityResponse(deviceChain);
        newInputParamsMap.put("activity_response", response);
        // 等待扫托盘码消息
        FutureHelper.createFuture(SCAN_TRAY_CODE_MSG_ID + deviceChain.getDeviceName());
        Object activityRspObject = FutureHelper.await(SCAN_TRAY_CODE_MSG_ID + deviceChain.getDeviceName());
        // An empty result becomes null instead of being parsed, which sends the flow to the false
        // branch below.
        JSONObject activityRsp = ObjectUtil.isNotEmpty(activityRspObject) ? JSONObject.parseObject(activityRspObject.toString()) : null;
        newInputParamsMap.put("scan_tray_code_activity_rsp", activityRsp);
        // input_params is attached now but filled further below: device_status is added to this
        // same map only when a message arrived.
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        boolean complete;
        if (null == activityRsp) {
            complete = false;
        } else {
            JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getDeviceName(), deviceChain.getDeviceType());
            newInputParamsMap.put("device_status", deviceStatus);
            String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");
            // && short-circuits, so cmd_seq is compared only when complete returns true. For
            // example, chain cmd_seq "12" with message cmd_seq "12" gives true, and with "13" it
            // gives false.
            complete = JsonParseUtil.complete(deviceStatus, response) && activityRsp.getString("cmd_seq").equals(cmdSeq);
        }
        if (complete) {
            // complete can only be true when activityRsp is non-null, so tray_id is read only from
            // a received message and is absent on the false branch.
            newOutputParamsMap.put("tray_id", activityRsp.getString("tray_id"));
        }
        newOutputParamsMap.put("activity_completed", complete);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        if (complete) {
            LogUtil.debug(deviceChain.getDeviceName(), "[COMPLETE_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={}",
                deviceChain.getInputParamMap().get("task_id"), deviceChain.getInputParamMap().get("task_detail_id"),
                deviceChain.getDeviceName(), deviceChain.getInputParamMap().get("activity_name"));
        }
        return complete;
    }
}
