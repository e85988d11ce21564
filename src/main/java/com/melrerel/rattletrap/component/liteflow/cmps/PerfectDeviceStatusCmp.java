package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. 设置设备状态上的IP地址
 * 2. 设置设备状态上的完整地图ID
 */
@LiteflowComponent(id = PerfectDeviceStatusCmp.CMP_ID, name = "完善设备状态")
public class PerfectDeviceStatusCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(PerfectDeviceStatusCmp.class);

    public static final String CMP_ID = "perfectDeviceStatusCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // The bean is fetched from Spring rather than calling run on this, so run executes on the
        // container-managed instance and not necessarily on the one LiteFlow invoked.
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDeviceStatusCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * Fills in the chain's device_status and records it as both input and output of this step
     * under CMP_ID. Returns true or throws.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 处理输入参数声明
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The JSONObject is changed in place, so the chain's own input map sees every field set
        // below.
        JSONObject deviceStatus = (JSONObject) deviceChain.getInputParamMap().get("device_status");
        if (null == deviceStatus) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceStatus is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        deviceStatus.put("deviceName", deviceChain.getDeviceName());
        // id is set to the device name, the same value as deviceName.
        deviceStatus.put("id", deviceChain.getDeviceName());
        deviceStatus.put("deviceType", deviceChain.getDeviceType());
        String ip = Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class)).getHost(deviceChain.getDeviceName(), deviceChain.getDeviceType());
        deviceStatus.put("ip", ip);
        // z is always computed. A mapId already in the status wins; only when it is absent is it
        // looked up from z.
        Integer mapZ = DeviceStatusReqListener.getMapZ(deviceStatus);
        Integer mapId = deviceStatus.getInteger("mapId");
        if (null == mapId) {
            mapId = PaladinHelper.getMapId(mapZ);
        }
        deviceStatus.put("z", mapZ);
        deviceStatus.put("mapId", mapId);
        // 完善设备状态中的时间字段
        deviceStatus.put("time", DateUtil.currentMilli());
        // Every status passing through here is marked online and stamped with the current time.
        deviceStatus.put("offline", false);
        newInputParamsMap.put("device_status", deviceStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 处理输出参数声明
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // A failure here throws before the step map is stored, so no entry is left under CMP_ID.
        if (null == mapId) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceStatus=%s mapId is nonexistent", deviceChain.getChainId(), JSON.toJSONString(deviceStatus));
            throw new Exception(msg);
        }
        newOutputParamsMap.put("device_status", deviceStatus);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
