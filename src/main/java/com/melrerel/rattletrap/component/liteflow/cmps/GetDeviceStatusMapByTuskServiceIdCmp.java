/*
 * Fetches the status map for every device under one tusk service id and records a copy of it in
 * the chain's step map. The service id is obtained through RattletrapLiteFlowHelper from the step
 * map using the id getTuskServiceIdByMapIdCmp. That component's entry therefore has to be present
 * from an earlier step in the chain. processIf validates the request data and delegates to run on
 * the Spring bean. run records device_status_map under CMP_NAME and returns true, or throws when
 * no statuses exist.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据tuskServiceId获取设备状态
 */
@LiteflowComponent(id = GetDeviceStatusMapByTuskServiceIdCmp.CMP_NAME, name = "根据tuskServiceId获取设备状态")
public class GetDeviceStatusMapByTuskServiceIdCmp extends NodeIfComponent {

    private final static Logger log = LoggerFactory.getLogger(GetDeviceStatusMapByTuskServiceIdCmp.class);

    public final static String CMP_NAME = "getDeviceStatusMapByTuskServiceIdCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        // 获取组件对象的上下文变量
        Object requestData = this.getRequestData();
        // 校验上下文内容是否完整
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 执行当前流程
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceStatusMapByTuskServiceIdCmp.class)).run((RattletrapDeviceChain) requestData);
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
        // Passes the whole step map and the id getTuskServiceIdByMapIdCmp to the helper, which
        // derives the service id from what that earlier component recorded.
        Integer tuskServiceId = RattletrapLiteFlowHelper.getTuskServiceId(deviceChain.getChainId(), "getTuskServiceIdByMapIdCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("tusk_service_id", tuskServiceId);
        newCmpStepMap.put("input_params", newInputParamsMap);
        /*
         * 逻辑处理
         */
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The listener is keyed by the id as a string, so a null tuskServiceId becomes the string
        // "null" here.
        Map<String, JSONObject> deviceStatusMap = DeviceStatusReqListener.getDeviceStatusMapByTuskServiceId(String.valueOf(tuskServiceId));
        // An empty or missing map aborts the chain. The message carries the service id so the
        // failing lookup can be traced.
        if (CollectionUtil.isEmpty(deviceStatusMap)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s tuskServiceId=%s deviceStatusMap is nonexistent", deviceChain.getChainId(), tuskServiceId);
            throw new Exception(msg);
        }
        // 将设备状态复制到新的Map中
        Map<String, JSONObject> hyjalDeviceStatusMap = new HashMap<>(deviceStatusMap.size());
        // Each value is round-tripped through a JSON string into a new JSONObject, so later
        // changes to the recorded map do not reach the listener's map. The keys are kept as they
        // are.
        for (Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()) {
            hyjalDeviceStatusMap.put(entry.getKey(), JSON.parseObject(JSON.toJSONString(entry.getValue())));
        }
        newOutputParamsMap.put("device_status_map", hyjalDeviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
