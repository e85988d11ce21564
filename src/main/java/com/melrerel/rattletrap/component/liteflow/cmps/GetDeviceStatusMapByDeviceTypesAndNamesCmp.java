/*
 * Resolves device statuses for an explicit set of device names grouped by type, given as a
 * JSONObject under device_type_and_names in the chain's input map. Each type key maps to a
 * JSONArray of names, and each name is looked up one at a time through
 * DeviceStatusReqListener.getOne. Found statuses are copied and grouped into a map from type to
 * list, which run records as device_type_and_status_map in the step map under CMP_NAME. processIf
 * validates the request data and delegates to run on the Spring bean, and run returns true or
 * throws.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据设备类型和设备名称获取设备状态
 */
@LiteflowComponent(id = GetDeviceStatusMapByDeviceTypesAndNamesCmp.CMP_NAME, name = "根据设备类型和名称获取设备状态")
public class GetDeviceStatusMapByDeviceTypesAndNamesCmp extends NodeIfComponent {

    private final static Logger log = LoggerFactory.getLogger(GetDeviceStatusMapByDeviceTypesAndNamesCmp.class);

    public final static String CMP_NAME = "getDeviceStatusMapByDeviceTypesAndNamesCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        // 获取组件对象的上下文变量
        Object requestData = this.getRequestData();
        // 校验上下文内容是否完整
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 执行当前流程
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceStatusMapByDeviceTypesAndNamesCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * @param deviceChain 上下文内容
     * @return 流程是否执行成功
     * @throws Exception 异常
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 保存cmp的日志信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        /*
         * 获取输入参数
         */
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The cast throws ClassCastException if the input value is not a JSONObject, and a missing
        // key yields null, which the next check turns into an exception.
        JSONObject reqJson = (JSONObject) deviceChain.getInputParamMap().get("device_type_and_names");
        if (Objects.isNull(reqJson)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s device_types_and_names is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_type_and_names", reqJson);
        newCmpStepMap.put("input_params", newInputParamsMap);
        /*
         * 逻辑处理
         */
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        Map<String, List<JSONObject>> deviceTypeAndStatusMap = new HashMap<>(1);
        // Each entry's value is cast to JSONArray, so a non-array value throws ClassCastException.
        // The names inside are read as strings.
        for (Map.Entry<String, Object> entry : reqJson.entrySet()) {
            String deviceType = entry.getKey();
            JSONArray jsonArray = (JSONArray) entry.getValue();
            for (int i = 0; i < jsonArray.size(); i++) {
                String deviceName = jsonArray.getString(i);
                // A name with no current status is skipped silently, so only the devices found end
                // up in the output.
                JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
                if (null != deviceStatus) {
                    // Creates the list for a type on first hit and reuses it afterwards, so a type
                    // appears in the map only if at least one of its names resolved.
                    List<JSONObject> deviceStatusList = deviceTypeAndStatusMap.get(deviceType) == null ? new ArrayList<>(10) : deviceTypeAndStatusMap.get(deviceType);
                    deviceStatusList.add(JSON.parseObject(JSON.toJSONString(deviceStatus)));
                    deviceTypeAndStatusMap.put(deviceType, deviceStatusList);
                }
            }
        }
        // Throws only when not a single name resolved. For example, {"DOOR":["d1","d2"]} with only
        // d1 found yields {"DOOR":[copy of d1]} and no error.
        if (CollectionUtil.isEmpty(deviceTypeAndStatusMap)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s device_types_and_names=%s deviceTypeAndStatusMap is nonexistent", deviceChain.getChainId(), reqJson);
            throw new Exception(msg);
        }
        newOutputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
