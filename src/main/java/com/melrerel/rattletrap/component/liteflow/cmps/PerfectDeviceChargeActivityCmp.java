/*
 * Builds the CHARGE form of the chain's device activity, adding charger connection details. A data
 * code is derived from the chain's tusk service id and the activity request. The map device config
 * for that code names the charger, whose registration from the DeviceRegReqListener bean supplies
 * its id and host. These go into chgInfo, wrapped as additionalInfo for getPerfectedActivity. A
 * missing config or registration throws and stops the chain. The record keeps the request and data
 * code as inputs, and the activity and its request as outputs.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完善充电设备活动
 */
@LiteflowComponent(id = PerfectDeviceChargeActivityCmp.CMP_NAME, name = "完善充电设备活动")
public class PerfectDeviceChargeActivityCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(PerfectDeviceChargeActivityCmp.class);
    /**
     * componentId
     */
    public final static String CMP_NAME = "perfectDeviceChargeActivityCmp";
    public final static String CMP_GROUP_NAME = "完善设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDeviceChargeActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        newInputParamsMap.put("activity_request", request);
        // The data code depends on both the chain's tusk service id and the activity request, and
        // the exact derivation is PaladinHelper's.
        String dataCode = PaladinHelper.getMapDataCode(RattletrapLiteFlowHelper.getTuskServiceId(
                deviceChain), request);
        newInputParamsMap.put("data_code", dataCode);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // No config for the data code is an error, reported with that data code.
        MapDeviceConfig mapDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
        if (null == mapDeviceConfig) {
            String msg = String.format("[MAP_DEVICE_CONFIG]: dataCode=%s is nonexistent", dataCode);
            throw new Exception(msg);
        }
        // requireNonNull throws NullPointerException if the DeviceRegReqListener bean is missing;
        // a null registration for the configured device name is turned into an exception naming
        // that device.
        JSONObject deviceReg = Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class)).getChgRegByName(
                mapDeviceConfig.getDeviceName());
        if (null == deviceReg) {
            String msg = String.format("[DEVICE_REG]: deviceName=%s is nonexistent", mapDeviceConfig.getDeviceName());
            throw new Exception(msg);
        }
        JSONObject chgInfo = new JSONObject();

        Object mode5g = RattletrapInitHelper.getParam("mode5g");
        if (null != mode5g && 1 == Integer.parseInt(mode5g.toString())) {
            chgInfo.put("chg_ip", "0.0.0.0");
        } else {
            chgInfo.put("chg_ip", deviceReg.getString("host"));
        }
        // The registration holds the id as text: "12" becomes 12, and a missing or non-numeric id
        // throws NumberFormatException.
        chgInfo.put("chg_id", Integer.parseInt(deviceReg.getString("id")));
        // The port is fixed at 9000 whatever the registration holds.
        chgInfo.put("chg_port", 9000);

        // Resulting shape: {"chgInfo": {"chg_ip": ..., "chg_id": ..., "chg_port": 9000}}, passed
        // to getPerfectedActivity with the CHARGE action.
        JSONObject additionalInfo = new JSONObject();
        additionalInfo.put("chgInfo", chgInfo);

        RattletrapDeviceActivity perfectedActivity = RattletrapLiteFlowHelper.getPerfectedActivity(deviceChain,
                DeviceActionEnum.CHARGE.getAction(), additionalInfo);
        // The JSON round trip records a JSONObject copy of the activity as it is now, not a live
        // reference.
        newOutputParamsMap.put("device_activity", JSONObject.parseObject(JSONObject.toJSONString(perfectedActivity)));
        newOutputParamsMap.put("activity_request", perfectedActivity.getRequest());

        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
