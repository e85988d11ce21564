/*
 * Adds a version and an ip from registration records to device statuses that are grouped in lists
 * by device type, and changes each status object in place. processIf checks the request and calls
 * run on the Spring bean of this class. run reads the grouped statuses and the registration map
 * from the chain's step map, then walks every list. It records the same map under both
 * input_params and output_params for CMP_NAME and returns true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hyjal设备状态增加注册信息 , 设备类型与设备状态Map
 */
@LiteflowComponent(id = AddDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp.CMP_NAME , name = "hyjal设备状态增加注册信息")
public class AddDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(AddDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp.class);

    public static final String CMP_NAME = "addDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // requireNonNull fails fast if the Spring context returns no bean, and the cast requires
        // the request data to be a RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(AddDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // Unlike the flat-map variant, this step record has no device_name entry.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Reads the output of the step named getDeviceStatusMapByDeviceTypesAndNamesCmp; the map
        // key is the device type and the value is the list of statuses of that type.
        Map<String, List<JSONObject>> deviceTypeAndStatusMap = RattletrapLiteFlowHelper.getDeviceTypeAndStatusMap(deviceChain.getChainId(), "getDeviceStatusMapByDeviceTypesAndNamesCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);
        Map<String, Map<String, JSONObject>> allDeviceRegInfoMap = RattletrapLiteFlowHelper.getAllDeviceRegInfoMap(deviceChain.getChainId(), "getAllDeviceRegInfoMapCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("all_device_reg_info_map", allDeviceRegInfoMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<JSONObject>> entry : deviceTypeAndStatusMap.entrySet()) {
            String deviceType = entry.getKey();
            List<JSONObject> deviceStatusList = entry.getValue();
            for (JSONObject deviceStatus : deviceStatusList) {
                String deviceName = deviceStatus.getString("deviceName");
                // Records are matched by the outer map key and not by any deviceType field on the
                // status itself. The lookup is repeated for each status in the list even though it
                // depends only on the key.
                Map<String, JSONObject> deviceNameAndRegInfoMap = allDeviceRegInfoMap.get(deviceType);
                // An empty or absent type bucket skips this status only, so the other statuses in
                // the list are still processed.
                if (CollectionUtil.isEmpty(deviceNameAndRegInfoMap)) {
                    continue;
                }
                JSONObject deviceRegInfo = deviceNameAndRegInfoMap.get(deviceName);
                if (null == deviceRegInfo) {
                    continue;
                }
                deviceStatus.put("version", deviceRegInfo.getString("version"));
                // The registration host becomes ip on the status; e.g. a record with version 2 and
                // host h gives the status version 2 and ip h.
                deviceStatus.put("ip", deviceRegInfo.getString("host"));
            }
        }
        // This is the same map object that sits under input_params, so both entries show the added
        // fields.
        newOutputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
