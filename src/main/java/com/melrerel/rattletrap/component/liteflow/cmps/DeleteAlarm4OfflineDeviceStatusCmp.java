/*
 * Clears the offline alarm of the chain's device, as a LiteFlow node. process validates the
 * request data and calls run on the Spring bean. run records the offline status that
 * checkDeviceIsOfflineCmp left in the step map as input. It asks DeviceAlarmReqListener to delete
 * the alarm for the device name and type with the source tag "rattletrap", logs at warn level and
 * records its step under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 删除设备离线告警
 */
@Slf4j
@LiteflowComponent(
        id = DeleteAlarm4OfflineDeviceStatusCmp.CMP_NAME,
        name = "删除设备离线告警"
)
public class DeleteAlarm4OfflineDeviceStatusCmp extends NodeComponent {

    /**
     * LiteFlow id and key of this node's entry in the step map.
     */
    public static final String CMP_NAME = "deleteAlarm4OfflineDeviceStatusCmp";

    /**
     * Injected, so run has to be called on the Spring bean, as process does.
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(DeleteAlarm4OfflineDeviceStatusCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 记录组件步骤
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 记录输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The status is only recorded; the delete below runs whatever its value, even null.
        JSONObject offlineDeviceStatus = RattletrapLiteFlowHelper.getOfflineDeviceStatus(deviceChain.getChainId(), "checkDeviceIsOfflineCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("offline_device_status", offlineDeviceStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 记录输出结果
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 删除设备离线告警 & 记录
        deviceAlarmReqListener.delete(deviceChain.getDeviceName(), deviceChain.getDeviceType(), "rattletrap");
        // Logged per device at warn level, matching the log line written when the alarm is
        // created.
        LogUtil.warn(deviceChain.getDeviceName(),
                "[DEVICE_ALARM][DELETE]: deviceName={} deviceType={}",
                deviceChain.getDeviceName(), deviceChain.getDeviceType());
        // output_params is recorded as an empty map, since the delete gives back nothing that is
        // kept.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(DeleteAlarm4OfflineDeviceStatusCmp.CMP_NAME, newCmpStepMap);

        // Only returns true; process ignores it, and errors from the delete propagate as
        // exceptions.
        return true;
    }
}
