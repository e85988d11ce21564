/*
 * Works out which alarms should be reported as eliminated. It combines the earlier report record
 * from GetOldAlarmReportMapCmp with the current alarms from GetCurrentAlarmMapCmp, so both must
 * have run before it. The two inputs and the result are kept in this component's step record under
 * CMP_NAME. CheckAlarmReportableCmp reads alarm_code_map_for_elimination from there, and the
 * comparison itself is done by AlarmReportHelper.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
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

@LiteflowComponent(id = GetAlarmReport4EliminationCmp.CMP_NAME, name = "获取需要推送消除的报警")
public class GetAlarmReport4EliminationCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetAlarmReport4EliminationCmp.class);
    public static final String CMP_NAME = "getAlarmReport4EliminationCmp";

    @Override
    @SuppressWarnings("unchecked")
    public boolean processIf() throws Exception {
        String chainName = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainName, requestData);
        // Runs on the Spring-managed instance; requestData must be a RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetAlarmReport4EliminationCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    @SuppressWarnings("unchecked")
    public boolean run(RattletrapDeviceChain alarmReportChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        Map<String, JSONObject> reportStatusMap = (Map<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetOldAlarmReportMapCmp.CMP_NAME,
                "report_status_map");
        Map<String, JSONObject> currentAlarmMap = (Map<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetCurrentAlarmMapCmp.CMP_NAME, "current_alarm_info_map");
        newInputParamsMap.put("report_status_map", reportStatusMap);
        newInputParamsMap.put("current_alarm_info_map", currentAlarmMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The step record is registered before the output is filled; the later put shows up
        // through the same map object, and if the helper throws, the record keeps empty
        // output_params.
        alarmReportChain.getTuskCmpStepMap().put(GetAlarmReport4EliminationCmp.CMP_NAME, newCmpStepMap);

        // Starts empty and goes to the helper; it must be a HashMap because
        // CheckAlarmReportableCmp casts this output to HashMap.
        HashMap<String, JSONObject> alarmCodeMap4Elimination = new HashMap<>();
        AlarmReportHelper.getAlarmReport4Elimination(currentAlarmMap, reportStatusMap, alarmCodeMap4Elimination);
        newOutputParamsMap.put("alarm_code_map_for_elimination", alarmCodeMap4Elimination);

        // Always true, so this if-node never takes its false branch.
        return true;
    }

}
