/*
 * After an unsuccessful report, either marks the generated and eliminated alarms as reporting or
 * discards both sets, and exposes the result as outputs for UpdateAlarmListCmp. process validates
 * the request data and delegates to run on the Spring bean. run registers its step entry in the
 * chain before filling it, reads the two maps from the getAlarmReport4* components and changes
 * them in place.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportStatusEnum;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新报警推送为上报中
 *
 */
@LiteflowComponent(id = UpdateAlarmReportingCmp.CMP_NAME, name = "更新报警推送为上报中")
public class UpdateAlarmReportingCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(UpdateAlarmReportingCmp.class);

    /**
     * UpdateAlarmListCmp reads this id when report_success is false, so the two strings must stay
     * equal.
     */
    public final static String CMP_NAME = "updateAlarmReportingCmp";

    @Override
    public void process() throws Exception {

        // Get current chainId AND Request data, check its format
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(UpdateAlarmReportingCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 根据TUSK报警上报报文，更新当前报警状态。生成与消除均更新为上报中
     * @param alarmReportChain Redis AlarmReportChain
     * @throws Exception Exception
     */
    public void run(RattletrapDeviceChain alarmReportChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Registering the still-empty entry first works because the maps are held by reference and
        // filled in afterwards.
        alarmReportChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        Map<String, JSONObject> generationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                .getCmpOutputValue(alarmReportChain, "getAlarmReport4GenerationCmp", "alarm_code_map_for_generation");
        Map<String, JSONObject> eliminationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                .getCmpOutputValue(alarmReportChain, "getAlarmReport4EliminationCmp", "alarm_code_map_for_elimination");
        newInputParamsMap.put("alarm_code_map_for_generation", generationMap);
        newInputParamsMap.put("alarm_code_map_for_elimination", eliminationMap);

        // service_type非空时不进行状态维护
		String tuskServiceType = (String) alarmReportChain.getInputParamMap().get("service_type");
		// For example, service_type null or "" keeps both sets and marks each alarm as reporting.
		// Service_type "x" clears both, so UpdateAlarmListCmp merges only the reported alarms.
		if (StringUtil.isEmpty(tuskServiceType)) {
			generationMap.forEach((k, v) -> {
				v.put("status", AlarmReportStatusEnum.REPORTING.getStatus());
			});
			eliminationMap.forEach((k, v) -> {
				v.put("status", AlarmReportStatusEnum.REPORTING.getStatus());
			});
		} else {
			// clear() works on the upstream maps themselves, so the getAlarmReport4* outputs and
			// the recorded inputs also become empty.
			generationMap.clear();
			eliminationMap.clear();
		}

        newOutputParamsMap.put("alarm_code_map_for_generation", generationMap);
        newOutputParamsMap.put("alarm_code_map_for_elimination", eliminationMap);
    }
}
