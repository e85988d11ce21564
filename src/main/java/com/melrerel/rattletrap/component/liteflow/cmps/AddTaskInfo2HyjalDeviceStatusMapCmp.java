/*
 * Adds dev_type to every device status in a map and attaches a task summary to each device whose
 * activity is not complete yet. process checks the request and calls run on the Spring bean of
 * this class. run collects the status map, the activity map and the command-status map, each
 * produced by an earlier step. It matches the entries by device name and changes the statuses in
 * place. This is a plain node rather than an if-node, so run's true result is discarded and the
 * outcome only appears in the step map under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hyjal增加任务信息, Map
 */
@LiteflowComponent(id = AddTaskInfo2HyjalDeviceStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加任务信息")
public class AddTaskInfo2HyjalDeviceStatusMapCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(AddTaskInfo2HyjalDeviceStatusMapCmp.class);

    public static final String CMP_NAME = "addTaskInfo2HyjalDeviceStatusMapCmp";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // requireNonNull guards against a missing bean, and the boolean that run returns is
        // ignored here.
        Objects.requireNonNull(SpringContextUtil.getBean(AddTaskInfo2HyjalDeviceStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Statuses come from the step named getDeviceStatusMapByTuskServiceIdCmp; only the values
        // are read, and each one is matched by its own deviceName field.
        Map<String, JSONObject> deviceStatusMap = RattletrapLiteFlowHelper.getDeviceStatusMap(deviceChain.getChainId(), "getDeviceStatusMapByTuskServiceIdCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_status_map", deviceStatusMap);
        // Activities are keyed by device name and are looked up with the deviceName field of each
        // status.
        Map<String, JSONObject> paladinDeviceActivityMap = RattletrapLiteFlowHelper.getPaladinDeviceActivityMap(deviceChain.getChainId(), "getPaladinDeviceActivityMapByPaladinLettuceClientCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("paladin_device_activity_map", paladinDeviceActivityMap);
        // Command statuses are also keyed by device name; a device without an entry passes null on
        // to isActivityCompleted.
        Map<String, JSONObject> deviceCmdStsMap = RattletrapLiteFlowHelper.getDeviceCmdStsMap(deviceChain.getChainId(), "getDeviceCommandStatusCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_cmd_sts_map", deviceCmdStsMap);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        for (Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()) {
            JSONObject deviceStatus = entry.getValue();
            String deviceName = deviceStatus.getString("deviceName");
            // 设备模型填充dev_type
            deviceStatus.put("dev_type", deviceStatus.getString("deviceType"));
            // dev_type is set before this check, so a status gets it even when its device has no
            // activity and the loop moves on.
            if (!paladinDeviceActivityMap.containsKey(deviceName)) {
                continue;
            }
            JSONObject paladinDeviceActivity = paladinDeviceActivityMap.get(deviceName);
            // Only an unfinished activity produces a task; a completed one leaves the status
            // without one.
            if (!RattletrapLiteFlowHelper.isActivityCompleted(deviceCmdStsMap.get(deviceName), paladinDeviceActivity)) {
                JSONObject taskInfo = new JSONObject();
                // When the activity has no taskId, the device name is used instead, e.g. device d1
                // with no taskId gets taskId d1.
                taskInfo.put("taskId", (StringUtil.isEmpty(paladinDeviceActivity.getString("taskId")) ? deviceName : paladinDeviceActivity.getString("taskId")));
                taskInfo.put("taskStatus", paladinDeviceActivity.getString("name"));
                taskInfo.put("targetPoint", paladinDeviceActivity.getString("targetPoint"));
                // The task is written into the shared status object, which input_params and
                // output_params both reference.
                deviceStatus.put("task", taskInfo);
            }
        }
        newOutputParamsMap.put("device_status_map", deviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
