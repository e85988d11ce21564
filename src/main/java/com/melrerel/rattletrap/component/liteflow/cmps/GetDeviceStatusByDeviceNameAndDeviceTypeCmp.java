/*
 * Fetches the current status of one device by the device_name and device_type inputs and puts it
 * where other components can read it. processIf validates request data and calls run on the Spring
 * bean of this class. run looks the status up through DeviceStatusReqListener and throws when
 * nothing is found. Otherwise it writes the status both into the step record under CMP_ID and back
 * into the chain's input parameter map as device_status.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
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
 * 根据设备名称和设备类型获取设备状态, 并放入链路入参
 */

@SuppressWarnings("all")
@LiteflowComponent(id = GetDeviceStatusByDeviceNameAndDeviceTypeCmp.CMP_ID, name = "根据设备名称和设备类型获取设备状态")
public class GetDeviceStatusByDeviceNameAndDeviceTypeCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetDeviceStatusByDeviceNameAndDeviceTypeCmp.class);

    public static final String CMP_ID = "getDeviceStatusByDeviceNameAndDeviceTypeCmp";

    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects
                .requireNonNull(SpringContextUtil.getBean(GetDeviceStatusByDeviceNameAndDeviceTypeCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        //变量步骤Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        //入参
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Unlike the other components, this step entry carries no device_name field; absent keys
        // become "" and fail the emptiness check.
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("deviceName is nonexistent");
        }
        newInputParamsMap.put("device_name", deviceName);
        String deviceType = Objects.toString(deviceChain.getInputParamMap().get("device_type"), "");
        if (StringUtil.isEmpty(deviceType)) {
            throw new Exception("deviceType is nonexistent");
        }
        newInputParamsMap.put("device_type", deviceType);
        newCmpStepMap.put("input_params", newInputParamsMap);
        //出参
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // getOne is called statically on the listener class, not on a bean from the Spring
        // context.
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        if (null == deviceStatus) {
            // A null status aborts the chain with a message naming the device, so no later reader
            // of device_status finds it missing after this step.
            String msg = String.format("设备%s状态不存在，请检查网络或设备配置", deviceName);
            throw new Exception(msg);
        }
        newOutputParamsMap.put("device_status", deviceStatus);
        // Overwrites any earlier device_status in the input map, so components reading that key
        // after this one see this lookup's result.
        deviceChain.getInputParamMap().put("device_status", deviceStatus);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        //输出当前链路每个组件的入参与出参
        deviceChain.getTuskCmpStepMap().put(GetDeviceStatusByDeviceNameAndDeviceTypeCmp.CMP_ID, newCmpStepMap);

        // Always true once reached; failures are reported only as exceptions.
        return true;
    }
}
