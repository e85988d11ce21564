/*
 * Loads the stored record of what has already been reported for this device through
 * AlarmReportHelper.getDeviceMap. It publishes that record as report_status_map for the generation
 * and elimination components. The lookup uses device type, device name and a service type that
 * falls back to report_mode when service_type is empty.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.AlarmReportHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetOldAlarmReportMapCmp.CMP_NAME, name = "获取报警推送记录")
public class GetOldAlarmReportMapCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetOldAlarmReportMapCmp.class);
    public static final String CMP_NAME = "getOldAlarmReportMapCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainName = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainName, requestData);
        // Delegates to the Spring-managed instance; the request data must be a
        // RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetOldAlarmReportMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain alarmReportChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        Map<String, Object> inputParamMap = alarmReportChain.getInputParamMap();
        // The recorded input is the raw service_type, not the report_mode fallback used for the
        // lookup below.
        newInputParamsMap.put("service_type", inputParamMap.get("service_type"));
        newInputParamsMap.put("device_type", alarmReportChain.getDeviceType());
        newInputParamsMap.put("device_name", alarmReportChain.getDeviceName());
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Registered before the lookup, so the record exists even if the lookup throws; the output
        // map is filled later through the same reference.
        alarmReportChain.getTuskCmpStepMap().put(GetOldAlarmReportMapCmp.CMP_NAME, newCmpStepMap);

        String mode = (String) alarmReportChain.getInputParamMap().get("report_mode");
        String tuskServiceType = (String) alarmReportChain.getInputParamMap().get("service_type");
        if (StringUtil.isEmpty(tuskServiceType)) {
            // Example: an empty service_type with report_mode "x" looks up under "x"; a non-empty
            // service_type is used as is and report_mode is ignored.
            tuskServiceType = mode;
        }
        // Device type comes before device name here, the reverse of the order used for the
        // current-alarm lookup.
        Map<String, JSONObject> oldReportStatusMap = AlarmReportHelper.getDeviceMap(alarmReportChain.getDeviceType(), alarmReportChain.getDeviceName(), tuskServiceType);
        newOutputParamsMap.put("report_status_map", oldReportStatusMap);

        return true;
    }

}
