/*
 * After a successful report, marks each newly generated alarm as reported and empties the
 * elimination set, exposing both maps as this component's outputs. process validates the request
 * data and delegates to run on the Spring bean. run reads the maps from
 * getAlarmReport4GenerationCmp and getAlarmReport4EliminationCmp, records them as inputs in the
 * chain's step map, then changes them in place.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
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
 * 更新报警推送为已上报
 *
 */
@LiteflowComponent(id = UpdateAlarmReportedCmp.CMP_NAME, name = "更新报警推送为已上报")
public class UpdateAlarmReportedCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(UpdateAlarmReportedCmp.class);

    /**
     * UpdateAlarmListCmp looks up this id when report_success is true, so the two strings must
     * stay equal.
     */
    public final static String CMP_NAME = "updateAlarmReportCmp";

    @Override
    public void process() throws Exception {

        // Get current chainId AND Request data, check its format
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(UpdateAlarmReportedCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 根据TUSK报警上报报文，更新当前报警状态。生成更新为已上报，消除清空
     * @param alarmReportChain Redis AlarmReportChain
     * @throws Exception Exception
     */
    public void run(RattletrapDeviceChain alarmReportChain) throws Exception {

        Map<String, JSONObject> generationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                .getCmpOutputValue(alarmReportChain, "getAlarmReport4GenerationCmp", "alarm_code_map_for_generation");
        Map<String, JSONObject> eliminationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                .getCmpOutputValue(alarmReportChain, "getAlarmReport4EliminationCmp", "alarm_code_map_for_elimination");

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Input and output entries reference the same map objects, so after the changes below the
        // recorded inputs also show reported statuses and an empty elimination map.
        newInputParamsMap.put("alarm_code_map_for_generation", generationMap);
        newInputParamsMap.put("alarm_code_map_for_elimination", eliminationMap);
        newInputParamsMap.put("service_type",alarmReportChain.getInputParamMap().get("service_type"));
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        alarmReportChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // The status is written into the JSONObjects owned by getAlarmReport4GenerationCmp's
        // output, so that output changes as well.
        generationMap.forEach((k, v) -> {
            v.put("status", AlarmReportStatusEnum.REPORTED.getStatus());
        });

        // clear() empties the upstream map in place, so eliminated alarms drop out of the merged
        // update that UpdateAlarmListCmp builds from this output.
        eliminationMap.clear();

        newOutputParamsMap.put("alarm_code_map_for_generation", generationMap);
        newOutputParamsMap.put("alarm_code_map_for_elimination", eliminationMap);
    }
}
