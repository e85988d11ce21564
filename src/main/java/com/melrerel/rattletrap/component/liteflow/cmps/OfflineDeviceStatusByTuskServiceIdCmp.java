/*
 * Marks devices offline in bulk, grouped by tusk service id. It reads the map of tusk service id
 * to device statuses that the step named getAllTuskServiceIdAndOfflineDeviceStatusMapCmp produced.
 * Each entry is copied into the shared static
 * DeviceStatusReqListener.TUSK_SERVICE_DEVICE_STATUS_MAP, with one warning logged per device. This
 * is a plain NodeComponent, not an if-node, so only an exception stops the chain. The step record
 * keeps the input map and an empty output_params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以tuskServiceId为维度更新设备离线
 */
@LiteflowComponent(id = OfflineDeviceStatusByTuskServiceIdCmp.CMP_NAME, name = "以TuskServiceId为维度更新设备离线")
public class OfflineDeviceStatusByTuskServiceIdCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(OfflineDeviceStatusByTuskServiceIdCmp.class);
    /**
     * componentId
     */
    public final static String CMP_NAME = "offlineDeviceStatusByTuskServiceIdCmp";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run's boolean is discarded, because a plain NodeComponent's process returns nothing.
        Objects.requireNonNull(SpringContextUtil.getBean(OfflineDeviceStatusByTuskServiceIdCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Nested map: the outer key is the tusk service id, the inner key is the device key the
        // producing step chose, and the value is that device's status JSON.
        Map<Integer, Map<String, JSONObject>> tuskServiceIdAndOfflineDeviceStatusMap = RattletrapLiteFlowHelper.getAllTuskServiceIdAndOfflineDeviceStatusMap(
                deviceChain.getChainId(), "getAllTuskServiceIdAndOfflineDeviceStatusMapCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("all_tusk_service_id_and_offline_device_status_map", tuskServiceIdAndOfflineDeviceStatusMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        for (Map.Entry<Integer, Map<String, JSONObject>> entry : tuskServiceIdAndOfflineDeviceStatusMap.entrySet()) {
            Integer tuskServiceId = entry.getKey();
            Map<String, JSONObject> offlineDeviceStatusMap = entry.getValue();
            // Services whose device map is empty are skipped, so no inner map is created for them
            // in the shared status map.
            if (CollectionUtil.isEmpty(offlineDeviceStatusMap)) {
                continue;
            }
            for (Map.Entry<String, JSONObject> offlineDeviceStatusEntry : offlineDeviceStatusMap.entrySet()) {
                // computeIfAbsent creates the per-service ConcurrentHashMap (initial capacity 10)
                // on first use, and put overwrites any status already held under the same device
                // key; for input {7: {"d1": s}} the shared map ends up with 7 -> {"d1": s}.
                DeviceStatusReqListener.TUSK_SERVICE_DEVICE_STATUS_MAP.computeIfAbsent(tuskServiceId,
                                k -> new ConcurrentHashMap<>(10))
                        .put(offlineDeviceStatusEntry.getKey(), offlineDeviceStatusEntry.getValue());
                // deviceName and deviceType come from each status JSON rather than from
                // deviceChain, since one run here covers many devices; getString gives null for a
                // missing field.
                String deviceName = offlineDeviceStatusEntry.getValue().getString("deviceName");
                String deviceType = offlineDeviceStatusEntry.getValue().getString("deviceType");
                LogUtil.warn(deviceName, "[DEVICE_STATUS][UPDATE]: tuskServiceId={} deviceName={} deviceType={} offline",
                        tuskServiceId, deviceName, deviceType);
            }
        }

        // output_params stays empty; this step's effects are the shared status map and the log
        // lines.
        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
