/*
 * Decides, as a LiteFlow if-node, whether a device is offline. run takes the heartbeat stored by
 * the getDeviceHbCmp step, or the current device status when there is no heartbeat, and lets
 * DeviceStatusReqListener.deviceOffline judge it. When the device is offline, the status object
 * gets offline=true. The inputs, the result and that status are recorded under
 * checkDeviceIsOfflineCmp in the chain's step map, and the boolean picks the if-branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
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
 * 检查设备是否离线
 */
@LiteflowComponent(id = CheckDeviceIsOfflineCmp.CMP_NAME, name = "设备是否离线")
public class CheckDeviceIsOfflineCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceIsOfflineCmp.class);

    public static final String CMP_NAME = "checkDeviceIsOfflineCmp";

    @Override
    public boolean processIf() throws Exception {
        /* 获取请求上下文 */
        String chainId = this.getChainId();
        // Cast to RattletrapDeviceChain at the return, so other request types fail there.
        Object requestData = this.getRequestData();

        /* 校验流程数据 */
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        /* 获取Spring Bean */
        CheckDeviceIsOfflineCmp cmp = Objects.requireNonNull(
                SpringContextUtil.getBean(CheckDeviceIsOfflineCmp.class));

        // run is called on the bean from the Spring context, not on this instance.
        return cmp.run((RattletrapDeviceChain) requestData);
    }

    
    public boolean run(RattletrapDeviceChain deviceChain)
            throws Exception {
        
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        
        // The heartbeat is read from the getDeviceHbCmp entry of this chain's step map. It may be
        // null, which triggers the status fallback below.
        JSONObject deviceHb = RattletrapLiteFlowHelper.getDeviceHb(
                deviceChain.getChainId(),
                "getDeviceHbCmp",
                deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_hb", deviceHb);

        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getDeviceName(), deviceChain.getDeviceType());
        newInputParamsMap.put("device_status", deviceStatus);

        newCmpStepMap.put("input_params", newInputParamsMap);
        
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        boolean isOffline = false;

        /* 优先以心跳报文判定离线，无心跳时使用设备状态 */
        if (DeviceStatusReqListener.deviceOffline(Objects.requireNonNullElse(deviceHb, deviceStatus))) {
            // The flag is set on the same object already stored as input device_status, so both
            // recorded entries show offline=true.
            deviceStatus.put("offline", Boolean.valueOf(true));
            isOffline = true;
        }
        newOutputParamsMap.put("device_is_offline", isOffline);
        // Recorded even when online, then without the offline flag.
        newOutputParamsMap.put("offline_device_status", deviceStatus);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put("checkDeviceIsOfflineCmp", newCmpStepMap);

        return isOffline;
    }
}
