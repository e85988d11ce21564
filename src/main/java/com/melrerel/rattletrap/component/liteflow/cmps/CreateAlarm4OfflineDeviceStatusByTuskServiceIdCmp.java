/*
 * Raises offline-device alarms grouped by Tusk service id, as a LiteFlow node. process checks the
 * request data and calls run on the Spring bean. run takes the offline statuses grouped by service
 * id from the step record of getAllTuskServiceIdAndOfflineDeviceStatusMapCmp, so that node has to
 * run earlier in the same chain. It has DeviceAlarmReqListener build alarms per service id and
 * write them with the source tag "rattletrap", then records its own step under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 以TuskServiceId维度记录设备离线告警
 */
@Slf4j
@LiteflowComponent(
        id = CreateAlarm4OfflineDeviceStatusByTuskServiceIdCmp.CMP_NAME,
        name = "以TuskServiceId为维度生成设备离线告警"
)
public class CreateAlarm4OfflineDeviceStatusByTuskServiceIdCmp extends NodeComponent {

    /**
     * LiteFlow id and key of this node's entry in the chain's step map.
     */
    public static final String CMP_NAME = "createAlarm4OfflineDeviceStatusByTuskServiceIdCmp";

    /**
     * Field injection only takes effect on the Spring bean, which is why process calls run through
     * SpringContextUtil instead of on this.
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(CreateAlarm4OfflineDeviceStatusByTuskServiceIdCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> stepParam = new LinkedHashMap<>();

        // 获取按 TuskServiceId 分组的离线设备状态
        Map<Integer, Map<String, JSONObject>> tuskServiceIdAndOfflineDeviceStatusMap =
                RattletrapLiteFlowHelper.getAllTuskServiceIdAndOfflineDeviceStatusMap(
                        deviceChain.getChainId(),
                        "getAllTuskServiceIdAndOfflineDeviceStatusMapCmp",
                        deviceChain.getTuskCmpStepMap());
        // The grouped map itself is stored as the step's input, not a copy.
        stepParam.put("all_tusk_service_id_and_offline_device_status_map", tuskServiceIdAndOfflineDeviceStatusMap);
        newCmpStepMap.put("input_params", stepParam);

        LinkedHashMap<String, Object> stepResult = new LinkedHashMap<>();
        // Input shape is service id to string key to offline status JSON; the result adds one more
        // string-keyed level per service id, which update receives as a whole.
        Map<Integer, Map<String, Map<String, JSONObject>>> tuskServiceIdAndDeviceAlarmMap =
                deviceAlarmReqListener.getTuskServiceIdAndDeviceAlarmMap(tuskServiceIdAndOfflineDeviceStatusMap);
        // The write happens before the step is recorded; if update throws, no entry for this node
        // is added to the step map.
        deviceAlarmReqListener.update(tuskServiceIdAndDeviceAlarmMap, "rattletrap");
        // This node logs through the class logger at warn level, unlike the per-device LogUtil
        // calls in the other components.
        log.warn("[DEVICE_ALARM][UPDATE]: deviceAlarm={}", tuskServiceIdAndDeviceAlarmMap);
        // stepResult stays empty, so output_params records nothing and the built alarms appear
        // only in the log line above.
        newCmpStepMap.put("output_params", stepResult);

        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
