/*
 * Looks up the current status of every device of one type and records it in the chain's step map
 * for later components. processIf checks the request data with RattletrapLiteFlowHelper, casts it
 * to RattletrapDeviceChain, and calls run on the Spring-managed bean of this class. run either
 * returns true or throws, so the branch is always the true one when no error occurs. The step
 * entry holds device_name, input_params and output_params, stored under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据设备类型获取设备状态
 */
@LiteflowComponent(id = GetDeviceStatusMapByDeviceTypeCmp.CMP_NAME, name = "根据设备类型获取设备状态")
public class GetDeviceStatusMapByDeviceTypeCmp extends NodeIfComponent {

    private final static Logger log = LoggerFactory.getLogger(GetDeviceStatusMapByDeviceTypeCmp.class);

    /**
     * Serves as both the LiteFlow component id and the key under which run stores its step entry
     * in getTuskCmpStepMap, where later components find it.
     */
    public final static String CMP_NAME = "getDeviceStatusMapByDeviceTypeCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        // 获取组件对象的上下文变量
        Object requestData = this.getRequestData();
        // 校验上下文内容是否完整
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 执行当前流程
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceStatusMapByDeviceTypeCmp.class)).run((RattletrapDeviceChain) requestData);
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
        // If device_type is absent from the input map, toString() on null throws
        // NullPointerException before the emptiness check below runs.
        String deviceType = deviceChain.getInputParamMap().get("device_type").toString();
        if (StringUtil.isEmpty(deviceType)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceType is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_type", deviceType);
        newCmpStepMap.put("input_params", newInputParamsMap);
        /*
         * 逻辑处理
         */
        List<JSONObject> deviceStatusList;
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Matches when deviceType is contained in the literal "ROBOT", e.g. "ROBOT" itself, and
        // then fetches statuses for every type in DeviceTypeEnum.AGV_DEVICE_LIST in one call
        // instead of just deviceType.
        if ("ROBOT".contains(deviceType)) {
            deviceStatusList = DeviceStatusReqListener.getList(DeviceTypeEnum.AGV_DEVICE_LIST.toArray(new String[0]));
        } else {
            deviceStatusList = DeviceStatusReqListener.getList(deviceType);
        }
        // No status at all for the requested type aborts the chain with an exception rather than
        // recording an empty map.
        if (CollectionUtil.isEmpty(deviceStatusList)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceType=%s deviceStatusMap is nonexistent", deviceChain.getChainId(), deviceType);
            throw new Exception(msg);
        }
        // Keys the result by each status's deviceName, so two statuses with the same name leave
        // only the later one in the map.
        Map<String, Object> deviceStatusMap = new HashMap<>(deviceStatusList.size());
        for (JSONObject deviceStatus : deviceStatusList) {
            // Serialising to a JSON string and parsing it back builds a new JSONObject, so the
            // recorded map does not share objects with the listener's status list.
            deviceStatusMap.put(deviceStatus.getString("deviceName"), JSON.parseObject(JSON.toJSONString(deviceStatus)));
        }
        newOutputParamsMap.put("device_status_map", deviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
