/*
 * Decides whether the alarm report chain has anything to push. It reads the maps that
 * GetAlarmReport4GenerationCmp and GetAlarmReport4EliminationCmp published under their component
 * names, so both must run earlier in the chain. It records those maps as inputs and answers the
 * LiteFlow if-node. The same answer is stored as alarm_reportable in this component's own step
 * record.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = CheckAlarmReportableCmp.CMP_NAME, name = "是否需要推送报警")
public class CheckAlarmReportableCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckAlarmReportableCmp.class);
    /**
     * Serves both as the LiteFlow node id and as the key of this component's step record in the
     * tusk step map.
     */
    public static final String CMP_NAME = "checkAlarmReportableCmp";

    @Override
    @SuppressWarnings("unchecked")
    public boolean processIf() throws Exception {
        String chainName = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainName, requestData);
        // Work runs on the instance held by the Spring context, not on this node object; the
        // request data must be a RattletrapDeviceChain or the cast fails.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckAlarmReportableCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    @SuppressWarnings("unchecked")
    public boolean run(RattletrapDeviceChain alarmReportChain) throws Exception {
        boolean flag = true;

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The cast is to HashMap, matching the HashMap the generation component publishes; any
        // other map type under this key would throw ClassCastException.
        Map<String, JSONObject> generationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetAlarmReport4GenerationCmp.CMP_NAME,
                "alarm_code_map_for_generation");
        Map<String, JSONObject> eliminationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetAlarmReport4EliminationCmp.CMP_NAME,
                "alarm_code_map_for_elimination");
        String serviceType = (String) alarmReportChain.getInputParamMap().get("service_type");
        newInputParamsMap.put("service_type", serviceType);
        newInputParamsMap.put("alarm_code_map_for_generation", generationMap);
        newInputParamsMap.put("alarm_code_map_for_elimination", eliminationMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The output map is registered while still empty; the later put of alarm_reportable shows
        // up through the same reference.
        alarmReportChain.getTuskCmpStepMap().put(CheckAlarmReportableCmp.CMP_NAME, newCmpStepMap);

        // False only when both maps are empty: one code to generate and none to eliminate still
        // gives true.
        if (CollectionUtil.isEmpty(generationMap) && CollectionUtil.isEmpty(eliminationMap)) {
            flag = false;
        }
        newOutputParamsMap.put("alarm_reportable", flag);

        return flag;
    }

}
