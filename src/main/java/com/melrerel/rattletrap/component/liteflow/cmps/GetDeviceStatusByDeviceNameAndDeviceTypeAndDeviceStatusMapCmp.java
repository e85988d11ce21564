/*
 * Picks one device's status out of a device status map, matching on the device_name and
 * device_type inputs. processIf validates request data and calls run on the Spring bean of this
 * class. run obtains the map through RattletrapLiteFlowHelper, using the id
 * getDeviceStatusMapByTuskServiceIdCmp and this chain's step map. It scans for the first entry
 * whose fields match both inputs and outputs a copy of that entry with an added dev_type field. A
 * missing input or an absent status throws; otherwise the result is always true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从设备状态Map中按设备名称和设备类型获取设备状态
 */

@SuppressWarnings("all")
@LiteflowComponent(id = GetDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp.CMP_NAME, name = "根据设备名称和设备类型获取设备状态")
public class GetDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp.class);

    /**
     * Despite its name, this value is the component id and the step map key.
     */
    public static final String CMP_NAME = "getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp";

    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects
            .requireNonNull(SpringContextUtil.getBean(GetDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp.class))
            .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        //变量步骤Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        //入参
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Absent keys become "" through Objects.toString, so they fail the same emptiness check as
        // blank values.
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        if (StringUtil.isEmpty(deviceName)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceName is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_name", deviceName);
        String deviceType = Objects.toString(deviceChain.getInputParamMap().get("device_type"), "");
        if (StringUtil.isEmpty(deviceType)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceType is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_type", deviceType);
        //查出全部状态再按名称和类型筛选
        Map<String, JSONObject> deviceStatusMap = RattletrapLiteFlowHelper.getDeviceStatusMap(
            deviceChain.getChainId(), "getDeviceStatusMapByTuskServiceIdCmp", deviceChain.getTuskCmpStepMap());
        // The whole map is recorded as an input of this step, so the step entry grows with the
        // number of devices in it.
        newInputParamsMap.put("device_status_map", deviceStatusMap);
        newCmpStepMap.put("input_params", newInputParamsMap);
        //出参
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        JSONObject deviceStatus = null;
        // Entries are matched on each status's own deviceName and deviceType fields, not on the
        // map keys, and the first match in iteration order wins.
        for (JSONObject status : deviceStatusMap.values()) {
            if (deviceName.equals(status.getString("deviceName"))
                && deviceType.equals(status.getString("deviceType"))) {
                deviceStatus = status;
                break;
            }
        }
        if (null == deviceStatus) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceName=%s deviceType=%s deviceStatus is nonexistent",
                deviceChain.getChainId(), deviceName, deviceType);
            throw new Exception(msg);
        }
        // Serializing and reparsing gives an independent copy, so adding dev_type leaves the entry
        // in the map unchanged. Example: a status {deviceName: D1, deviceType: door} is output as
        // {deviceName: D1, deviceType: door, dev_type: door}.
        JSONObject hyjalDeviceStatus = JSONObject.parseObject(JSON.toJSONString(deviceStatus));
        hyjalDeviceStatus.put("dev_type", deviceStatus.getString("deviceType"));
        newOutputParamsMap.put("device_status", hyjalDeviceStatus);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        //输出当前链路每个组件的入参与出参
        deviceChain.getTuskCmpStepMap().put(GetDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp.CMP_NAME, newCmpStepMap);

        return true;
    }
}
