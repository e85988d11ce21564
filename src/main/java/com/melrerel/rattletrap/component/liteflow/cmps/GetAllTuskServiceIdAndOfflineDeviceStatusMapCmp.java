/*
 * Collects, per tusk service id, the statuses of devices whose heartbeat counts as offline, each
 * marked with an offline flag. run passes the names of GetAllTuskServiceIdAndDeviceHbMapCmp and
 * GetAllTuskServiceIdAndDeviceStatusMapCmp, together with the step map, to
 * RattletrapLiteFlowHelper to get the heartbeat and status maps, and records both as input
 * parameters. It then matches each heartbeat to a status by service id and a derived key. The
 * result is stored under CMP_NAME, and processIf returns run's true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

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
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(
        id = GetAllTuskServiceIdAndOfflineDeviceStatusMapCmp.CMP_NAME,
        name = "获取所有以TuskServiceId为维度的离线设备状态")
public class GetAllTuskServiceIdAndOfflineDeviceStatusMapCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getAllTuskServiceIdAndOfflineDeviceStatusMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAllTuskServiceIdAndOfflineDeviceStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Helper failures propagate out of processIf, and because the step entry is stored only at the
     * end, a failure leaves no entry for this component.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        //获取所有以TuskServiceId为维度的设备心跳
        HashMap<Integer, HashMap<String, JSONObject>> tuskServiceIdAndDeviceHbMap = RattletrapLiteFlowHelper.getAllTuskServiceDeviceHbMap(deviceChain.getChainId(), GetAllTuskServiceIdAndDeviceHbMapCmp.CMP_NAME, deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("all_tusk_service_id_and_device_hb_map", tuskServiceIdAndDeviceHbMap);
        //获取所有以TuskServiceId为维度的设备状态
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> tuskServiceIdAndDeviceStatusMap = RattletrapLiteFlowHelper.getAllTuskServiceIdAndDeviceStatusMap(deviceChain.getChainId(), GetAllTuskServiceIdAndDeviceStatusMapCmp.CMP_NAME, deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("all_tusk_service_id_and_device_status_map", tuskServiceIdAndDeviceStatusMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        Map<Integer, Map<String, JSONObject>> tuskServiceIdAndOfflineDeviceStatusMap = new HashMap<>();
        // A null heartbeat map would throw NullPointerException here. The inner map's keys are
        // ignored; name and type come from each heartbeat's deviceName and deviceType fields.
        for (Map.Entry<Integer, HashMap<String, JSONObject>> entry : tuskServiceIdAndDeviceHbMap.entrySet()) {
            Integer tuskServiceId = entry.getKey();
            Map<String, JSONObject> deviceHbMap = entry.getValue();
            for (Map.Entry<String, JSONObject> deviceHbEntry : deviceHbMap.entrySet()) {
                //设备名称
                String deviceName = deviceHbEntry.getValue().getString("deviceName");
                //设备类型
                String deviceType = deviceHbEntry.getValue().getString("deviceType");
                //设备心跳
                JSONObject deviceHb = deviceHbEntry.getValue();
                //获取设备状态
                Map<String, JSONObject> deviceStatusMap = tuskServiceIdAndDeviceStatusMap.get(tuskServiceId);
                // A service id that has heartbeats but a null or empty status map contributes no
                // offline devices.
                if (CollectionUtil.isEmpty(deviceStatusMap)) {
                    //没有找到这个等级下的状态
                    continue;
                }
                String s = DeviceStatusReqListener.getRealKey4RobotAndCharge(deviceType);
                // The key is the prefix that getRealKey4RobotAndCharge gives for the device type,
                // followed by the device name. For example, prefix "p:" with name "r7" gives
                // "p:r7", and the same key is used in the output.
                String key = s + deviceName;
                JSONObject deviceStatus = deviceStatusMap.get(key);
                if (null == deviceStatus) {
                    //没有找到这台机器的状态
                    continue;
                }
                //检查设备连接状态
                if (!DeviceStatusReqListener.deviceOffline(deviceHb)) {
                    continue;
                }
                // Sets the flag on the status object taken from the status map itself, not on a
                // copy made here.
                deviceStatus.put("offline", true);
                Map<String, JSONObject> offlineDeviceStatusMap = tuskServiceIdAndOfflineDeviceStatusMap.get(tuskServiceId);
                // isEmpty covers the first offline device of a service id (null); the map is put
                // back under the service id each time, so repeated puts are harmless.
                if (CollectionUtil.isEmpty(offlineDeviceStatusMap)) {
                    offlineDeviceStatusMap = new HashMap<>(10);
                }
                offlineDeviceStatusMap.put(key, deviceStatus);
                tuskServiceIdAndOfflineDeviceStatusMap.put(tuskServiceId, offlineDeviceStatusMap);
            }
        }
        // Only service ids with at least one offline device appear, and the HashMap gives no
        // iteration order.
        newOutputParamsMap.put("all_tusk_service_id_and_offline_device_status_map", tuskServiceIdAndOfflineDeviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
