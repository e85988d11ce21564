/*
 * Creates one offline alarm for the chain's own device, as a LiteFlow node. process validates the
 * request data and calls run on the Spring bean. run reads the offline status that
 * checkDeviceIsOfflineCmp left in the step map, records it as input, and builds an alarm with
 * platform code PA0030 for the device name and type. It writes that alarm with the source tag
 * "rattletrap", logs it for the device and stores its step under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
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
 * 创建设备离线告警
 */
@Slf4j
@LiteflowComponent(
        id = CreateAlarm4OfflineDeviceStatusCmp.CMP_NAME,
        name = "生成设备离线告警"
)
public class CreateAlarm4OfflineDeviceStatusCmp extends NodeComponent {

    /**
     * LiteFlow id and key of this node's entry in the step map.
     */
    public static final String CMP_NAME = "createAlarm4OfflineDeviceStatusCmp";

    /**
     * Injected, so only usable when run is invoked on the Spring bean, which is how process calls
     * it.
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(CreateAlarm4OfflineDeviceStatusCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> stepParam = new LinkedHashMap<>();
        // The status is only recorded as input; the alarm created below does not depend on its
        // value.
        JSONObject offlineDeviceStatus = RattletrapLiteFlowHelper.getOfflineDeviceStatus(deviceChain.getChainId(), "checkDeviceIsOfflineCmp", deviceChain.getTuskCmpStepMap());
        stepParam.put("offline_device_status", offlineDeviceStatus);
        newCmpStepMap.put("input_params", stepParam);
        LinkedHashMap<String, Object> stepResult = new LinkedHashMap<>();

        // 生成设备离线告警 & 记录
        JSONObject deviceOfflineAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceChain.getDeviceName(), deviceChain.getDeviceType(),
                PlatformAlarmEnum.PA0030.getCode(), null, null);
        // The alarm is written with the source tag "rattletrap"; if this throws, the step record
        // below is not stored.
        deviceAlarmReqListener.update(deviceOfflineAlarm, "rattletrap");
        LogUtil.warn(deviceChain.getDeviceName(),
                "[DEVICE_ALARM][UPDATE]: deviceName={} deviceType={} {}",
                deviceChain.getDeviceName(), deviceChain.getDeviceType(), deviceOfflineAlarm);
        // output_params stays empty; the created alarm is visible only in the log line above.
        newCmpStepMap.put("output_params", stepResult);

        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
