/*
 * Works out which alarms should be reported as newly generated. It starts from the earlier report
 * record of GetOldAlarmReportMapCmp and the current alarms of GetCurrentAlarmMapCmp, which must
 * therefore run first. It derives a short prefix from service_type and hands the prefix, both
 * inputs and two fresh maps to AlarmReportHelper. Both maps go into this component's step record:
 * alarm_code_map_for_generation, which CheckAlarmReportableCmp reads, and
 * alarm_code_map_for_reported.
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetAlarmReport4GenerationCmp.CMP_NAME, name = "获取需要推送生成的报警")
public class GetAlarmReport4GenerationCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetAlarmReport4GenerationCmp.class);
    public static final String CMP_NAME = "getAlarmReport4GenerationCmp";

    @Override
    @SuppressWarnings("unchecked")
    public boolean processIf() throws Exception {
        String chainName = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainName, requestData);
        // Delegates to the Spring-managed instance; the request data must be a
        // RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAlarmReport4GenerationCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    @SuppressWarnings("unchecked")
    public boolean run(RattletrapDeviceChain alarmReportChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // These casts are to HashMap, unlike the plain Map casts in the elimination component, so
        // a non-HashMap output stored under either key throws ClassCastException.
        Map<String, JSONObject> reportStatusMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetOldAlarmReportMapCmp.CMP_NAME,
                "report_status_map");
        Map<String, JSONObject> currentAlarmMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetCurrentAlarmMapCmp.CMP_NAME, "current_alarm_info_map");
        newInputParamsMap.put("report_status_map", reportStatusMap);
        newInputParamsMap.put("current_alarm_info_map", currentAlarmMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Registered before the helper runs; the output map is filled afterwards through the same
        // reference.
        alarmReportChain.getTuskCmpStepMap().put(GetAlarmReport4GenerationCmp.CMP_NAME, newCmpStepMap);

        HashMap<String, JSONObject> alarmCodeMap4Generation = new HashMap<>();
        HashMap<String, JSONObject> alarmCodeMap4Reported = new HashMap<>();
        // For example, service_type "alarm" gives "a_". Only the first character is kept, so two
        // service types that begin with the same letter share a prefix.
        String serviceType = (String) alarmReportChain.getInputParamMap().get("service_type");
        // prefix is the first letter of the service type, "d_" when no service type is given
        String serviceTypePrefix = StringUtil.isEmpty(serviceType) ? "d_" : serviceType.substring(0, 1) + "_";
        // Both result maps start empty and go to the helper. An empty generation map on return is
        // one half of CheckAlarmReportableCmp's false condition.
        AlarmReportHelper.getAlarmReport4Generation(serviceTypePrefix, currentAlarmMap, reportStatusMap, alarmCodeMap4Generation, alarmCodeMap4Reported);
        newOutputParamsMap.put("alarm_code_map_for_generation", alarmCodeMap4Generation);
        newOutputParamsMap.put("alarm_code_map_for_reported", alarmCodeMap4Reported);

        return true;
    }

}
