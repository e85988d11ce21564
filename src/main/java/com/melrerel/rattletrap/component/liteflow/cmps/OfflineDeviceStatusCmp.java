/*
 * Marks the chain's single device offline. The status JSON comes from the step recorded under
 * checkDeviceIsOfflineCmp, so that component must have run earlier in the chain. The status is
 * passed to DeviceStatusReqListener.update, and a warning is logged with the chain's device name
 * and type. The step record keeps the status as input and an empty output_params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新设备离线
 */
@LiteflowComponent(id = OfflineDeviceStatusCmp.CMP_NAME, name = "更新设备离线")
public class OfflineDeviceStatusCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(OfflineDeviceStatusCmp.class);
    /**
     * componentId
     */
    public final static String CMP_NAME = "offlineDeviceStatusCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(OfflineDeviceStatusCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Looked up by the literal step id checkDeviceIsOfflineCmp, so renaming that component
        // requires changing this string too.
        JSONObject offlineDeviceStatus = RattletrapLiteFlowHelper.getOfflineDeviceStatus(deviceChain.getChainId(),
                "checkDeviceIsOfflineCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("offline_device_status", offlineDeviceStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 设备离线
        DeviceStatusReqListener.update(offlineDeviceStatus);
        // The log uses deviceChain's name and type, not fields read from offlineDeviceStatus.
        LogUtil.warn(deviceChain.getDeviceName(), "[DEVICE_STATUS][UPDATE]: deviceName={} deviceType={} offline",
                deviceChain.getDeviceName(), deviceChain.getDeviceType());

        // output_params stays empty; the status update is this step's effect.
        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
