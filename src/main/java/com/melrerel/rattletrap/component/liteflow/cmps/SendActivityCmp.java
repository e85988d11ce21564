package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.liteflow.protocol.Sender;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送设备活动
 */
@LiteflowComponent(id = SendActivityCmp.CMP_NAME, name = SendActivityCmp.CMP_GROUP_NAME)
public class SendActivityCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(SendActivityCmp.class);

    public static final String CMP_NAME = "sendActivityCmp";

    public static final String CMP_GROUP_NAME = "发送设备活动";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(SendActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * Sends the activity completed by the earlier perfectDevice step. The Sender is chosen by the
     * protocol that getDeviceActivityProtocolCmp output. The activity state then records the send
     * time and, for HTTP, completion.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);
        // 处理输入参数声明
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 处理输出参数声明
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Registered while the input and output maps are still empty. Entries added later appear
        // through the same references, and on an exception the partial record stays.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 取出已完善的设备活动
        JSONObject json = RattletrapLiteFlowHelper.getDeviceActivity(deviceChain.getChainId(), "perfectDevice",
                deviceChain.getTuskCmpStepMap());
        // Parsing into RattletrapDeviceActivity gives an object separate from the stored JSON.
        RattletrapDeviceActivity deviceActivity = JSONObject.parseObject(json.toJSONString(), RattletrapDeviceActivity.class);
        newInputParamsMap.put("activity_request", deviceActivity.getRequest());

        // 发送设备活动
        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceChain.getDeviceType(), deviceChain.getDeviceName());
        String protocol = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityProtocolCmp",
                "activity_protocol");
        // The bean name is the protocol plus "Sender". For example, protocol foo resolves bean
        // fooSender.
        Sender sender = (Sender) SpringContextUtil.getBean(protocol + "Sender");
        // 准备传给底层的固定参数
        Map<String, Object> logInfoMap = new HashMap<>(4);
        logInfoMap.put("task_id", deviceChain.getInputParamMap().get("task_id"));
        logInfoMap.put("task_detail_id",
                deviceChain.getInputParamMap().get("task_detail_id"));
        logInfoMap.put("device_name", deviceChain.getDeviceName());
        logInfoMap.put("activity_name", deviceChain.getInputParamMap().get("activity_name"));
        String res = sender.send(deviceActivity, deviceConfig, logInfoMap);
        newOutputParamsMap.put("send_response", res);
        // 设置设备活动状态
        RattletrapDeviceActivityState state = RattletrapLiteFlowHelper.getDeviceActivityState(deviceChain.getDeviceName(), deviceChain.getDeviceType(),
                RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        // Set after send returns, so it marks when the send call finished, not when it started.
        state.setCmdSendTime(DateUtil.currentMilli());
        // Only HTTP responses are checked for completion. For other protocols the state is saved
        // with the new send time and its status is left unchanged.
        if (ProtocolTypeEnum.HTTP.getType().equals(protocol)) {
            // HTTP请求完成之后，判断HTTP响应是否已完成
            if (JsonParseUtil.complete(JSONObject.parseObject(res), RattletrapLiteFlowHelper.getActivityResponse(deviceChain))) {
                state.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
                RattletrapDeviceActivityStateHelper.update(state);
                LogUtil.debug(deviceChain.getDeviceName(),
                        "[DEVICE_ACTIVITY_STATE][COMPLETE]: deviceType={}, deviceName={}, deviceActivityUid={} {}",
                        deviceChain.getDeviceType(), deviceChain.getDeviceName(), RattletrapLiteFlowHelper.getActivityUid(deviceChain), state);
                return true;
            }
            // An incomplete HTTP response still saves the send time. It then throws, so the chain
            // fails with the raw response in the message.
            RattletrapDeviceActivityStateHelper.update(state);
            LogUtil.debug(deviceChain.getDeviceName(),
                    "[DEVICE_ACTIVITY_STATE][COMPLETE]: deviceType={}, deviceName={}, deviceActivityUid={} {}",
                    deviceChain.getDeviceType(), deviceChain.getDeviceName(),
                    RattletrapLiteFlowHelper.getActivityUid(deviceChain), state);
            String format = String.format("[HTTP_RESPONSE]: deviceType=%s deviceName=%s deviceActivityName=%s response=%s",
                    deviceChain.getDeviceType(), deviceChain.getDeviceName(),
                    deviceChain.getInputParamMap().get("activity_name"),
                    res);
            throw new Exception(format);
        }

        // Non-HTTP path: the state is saved without a status change and the step is logged with
        // its filled-in maps.
        RattletrapDeviceActivityStateHelper.update(state);
        LogUtil.debug(deviceChain.getDeviceName(), "[DEVICE_CHAIN][EXECUTE]: deviceName={} cmpName={} {}",
                deviceChain.getDeviceName(), SendActivityCmp.CMP_NAME, newCmpStepMap);
        return true;
    }

}
