/*
 * Loads the device's current alarm record through DeviceAlarmReqListener, looked up by the chain's
 * device name, device type and service_type. It turns the record's alarm_info array into a map
 * keyed by alarm_code, leaving out the PA0030 platform alarm. The generation and elimination
 * components read this map as current_alarm_info_map, and the raw record is published next to it
 * as current_alarm.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@LiteflowComponent(id = GetCurrentAlarmMapCmp.CMP_NAME, name = "获取当前报警")
public class GetCurrentAlarmMapCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetCurrentAlarmMapCmp.class);
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;
    public static final String CMP_NAME = "getCurrentAlarmMapCmp";

    @Override
    @SuppressWarnings("unchecked")
    public boolean processIf() throws Exception {
        String chainName = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainName, requestData);
        // Called on the Spring bean, so the autowired listener used in run is that instance's
        // field.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetCurrentAlarmMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    @SuppressWarnings("unchecked")
    public boolean run(RattletrapDeviceChain alarmReportChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        Map<String, Object> inputParamMap = alarmReportChain.getInputParamMap();
        newInputParamsMap.put("service_type", inputParamMap.get("service_type"));
        newInputParamsMap.put("device_type", alarmReportChain.getDeviceType());
        newInputParamsMap.put("device_name", alarmReportChain.getDeviceName());
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        alarmReportChain.getTuskCmpStepMap().put(GetCurrentAlarmMapCmp.CMP_NAME, newCmpStepMap);

        JSONObject currentAlarm = deviceAlarmReqListener.getOne(alarmReportChain.getDeviceName(), alarmReportChain.getDeviceType(),
                (String) alarmReportChain.getInputParamMap().get("service_type"));
        Map<String, JSONObject> currentAlarmMap = null;
        // No record gives an empty map rather than null, so current_alarm_info_map is never null
        // for downstream components.
        if (null == currentAlarm) {
            currentAlarmMap = new HashMap<>();
        } else {
            JSONArray jsonArray = currentAlarm.getJSONArray("alarm_info");
            // A missing alarm_info acts as an empty array. Each element is cast to JSONObject and
            // copied by serialising and reparsing, so map values are separate objects from those
            // inside currentAlarm. Duplicate codes keep the later element:
            // [{alarm_code:E1,n:1},{alarm_code:E1,n:2}] maps E1 to the n:2 copy.
            currentAlarmMap = Optional.ofNullable(jsonArray).orElse(new JSONArray()).stream().collect(Collectors.toMap(o -> {
                return ((JSONObject) o).getString("alarm_code");
            }, o -> JSONObject.parseObject(JSONObject.toJSONString(o)), (v1, v2) -> { return v2; }));
            // Removing through keySet drops the value too, so PA0030 reaches neither the
            // generation nor the elimination step.
            currentAlarmMap.keySet().removeIf(s -> PlatformAlarmEnum.PA0030.getCode().equals(s));
        }
        // current_alarm may be null here, unlike current_alarm_info_map.
        newOutputParamsMap.put("current_alarm", currentAlarm);
        newOutputParamsMap.put("current_alarm_info_map", currentAlarmMap);

        return true;
    }

}
