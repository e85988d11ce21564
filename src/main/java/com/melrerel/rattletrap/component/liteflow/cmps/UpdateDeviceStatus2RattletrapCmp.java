/*
 * Applies a device status report from the LiteFlow chain to in-memory device state and announces
 * it. process validates the request data and hands the chain to run on the Spring-managed bean.
 * run reads device_status; for AGV and charger types, it first updates state by the tusk service
 * id that an earlier step stored in the step map. It then updates state by type and name and
 * publishes a STATE_REPORT event carrying the same status object. Finally it records a step entry
 * under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.Publisher;
import com.melrerel.common.task.event.enums.EventTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新设备状态
 */
@LiteflowComponent(id = UpdateDeviceStatus2RattletrapCmp.CMP_ID, name = UpdateDeviceStatus2RattletrapCmp.CMP_NAME)
public class UpdateDeviceStatus2RattletrapCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(UpdateDeviceStatus2RattletrapCmp.class);

    public static final String CMP_ID = "updateDeviceStatus2RattletrapCmp";
    public static final String CMP_NAME = "更新设备状态至rattletrap";
    public static final String CMP_DESCRIPTION = "描述";

    @Override
    public void process() throws Exception {
        String nodeId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(nodeId, requestData);
        // Delegates to the container-managed bean. The cast assumes the request data is a
        // RattletrapDeviceChain.
        Objects.requireNonNull(SpringContextUtil.getBean(UpdateDeviceStatus2RattletrapCmp.class))
            .run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {

        // 处理stepMap
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 处理inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The input params map is attached before anything else and never filled, so the step
        // record always shows empty input params.
        newCmpStepMap.put("input_params", newInputParamsMap);
        // A non-JSONObject value throws ClassCastException; a missing key is rejected just below.
        JSONObject deviceStatus = (JSONObject) deviceChain.getInputParamMap().get("device_status");
        if (null == deviceStatus) {
            String msg = String.format("cmpName=%s deviceName=%s deviceStatus is nonexistent",
                CMP_ID, deviceChain.getDeviceName());
            throw new Exception(msg);
        }

        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        // 设备状态数据内存更新
        if(DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType) || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)){
            // The service id comes from the getTuskServiceIdByMapIdCmp result already stored in
            // the step map.
            Integer tuskServiceId = RattletrapLiteFlowHelper.getTuskServiceId(deviceChain.getChainId(), "getTuskServiceIdByMapIdCmp", deviceChain.getTuskCmpStepMap());
            DeviceStatusReqListener.updateDeviceStatusByTuskServiceId(deviceStatus, tuskServiceId);
        }
        // Runs for every device type, after the service-id update for AGV and charger types.
        DeviceStatusReqListener.update(deviceType, deviceName, deviceStatus);

        // 发布状态汇报事件
        Publisher.notifyListeners(new Event(EventTypeEnum.STATE_REPORT.getType(), deviceStatus));

        // 处理outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        String msg = JSON.toJSONString(deviceStatus);
        String logMsg = String.format("[DEVICE_STATE][UPDATE]: deviceType=%s deviceName=%s %s",
            deviceChain.getDeviceType(), deviceChain.getDeviceName(), msg);
        newOutputParamsMap.put("log_msg", logMsg);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stored under CMP_ID, replacing any earlier entry from this component on the same chain.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
    }
}
