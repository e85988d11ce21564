/*
 * Merges the alarm sets produced earlier in the chain into one update and writes it to the
 * device's alarm store through AlarmReportHelper. process validates the request data and hands the
 * chain to run on the Spring-managed bean. run always takes the reported map from
 * getAlarmReport4GenerationCmp. Only when checkAlarmReportableCmp allowed reporting does it also
 * take the generation and elimination maps, from whichever update component matches
 * doAlarmReportCmp's report_success. It records its inputs and output under its own id in the
 * chain's step map, then deletes or rewrites the device map depending on whether the merged set is
 * empty.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.AlarmReportHelper;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportStatusEnum;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新报警列表
 *
 */
@LiteflowComponent(id = UpdateAlarmListCmp.CMP_NAME, name = "更新报警推送列表")
public class UpdateAlarmListCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(UpdateAlarmListCmp.class);

    public final static String CMP_NAME = "updateAlarmListCmp";

    @Override
    public void process() throws Exception {

        // Get current chainId AND Request data, check its format
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // requireNonNull turns a missing bean into a NullPointerException here, before any step is
        // recorded.
        Objects.requireNonNull(SpringContextUtil.getBean(UpdateAlarmListCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 根据报警上报结果更新当前列表
     *
     * @param alarmReportChain Redis AlarmReportChain
     * @throws Exception Exception
     */
    public void run(RattletrapDeviceChain alarmReportChain) throws Exception {

        // 获取入参
        String mode = (String) alarmReportChain.getInputParamMap().get("report_mode");
        // service_type may be null or empty; the store update below then falls back to
        // report_mode.
        String serviceType = (String) alarmReportChain.getInputParamMap().get("service_type");

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // reportedMap is used without a null check further down, so this output must be present,
        // and it must be a HashMap for the cast to succeed.
        Map<String, JSONObject> reportedMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                .getCmpOutputValue(
                        alarmReportChain, "getAlarmReport4GenerationCmp", "alarm_code_map_for_reported");
        // These empty defaults stay in place when reporting is not allowed, so in that case only
        // the reported alarms reach the update.
        Map<String, JSONObject> generationMap = new HashMap<>();
        Map<String, JSONObject> eliminationMap = new HashMap<>();

        // Casting to primitive boolean means a missing output fails on unboxing instead of being
        // treated as false.
        boolean reportable = (boolean) RattletrapLiteFlowHelper.getCmpOutputValue(
                alarmReportChain, "checkAlarmReportableCmp", "alarm_reportable");
        if (reportable) {

            boolean reportSuccess = (boolean) RattletrapLiteFlowHelper.getCmpOutputValue(
                    alarmReportChain, "doAlarmReportCmp", "report_success");
            // For example, report_success true reads the maps from updateAlarmReportCmp, whose
            // elimination map has already been cleared. False reads them from
            // updateAlarmReportingCmp.
            String targetCmp = reportSuccess ? "updateAlarmReportCmp" : "updateAlarmReportingCmp";
            generationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                    .getCmpOutputValue(alarmReportChain, targetCmp, "alarm_code_map_for_generation");
            eliminationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper
                    .getCmpOutputValue(alarmReportChain, targetCmp, "alarm_code_map_for_elimination");
        }

        newInputParamsMap.put("alarm_code_map_for_reported", reportedMap);
        newInputParamsMap.put("alarm_code_map_for_elimination", eliminationMap);
        newInputParamsMap.put("alarm_code_map_for_generation", generationMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // The step entry holds the same map objects that are changed and filled below, so after
        // run finishes it shows the updated statuses and the alarm_for_update result.
        alarmReportChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // This writes into the JSONObjects held in getAlarmReport4GenerationCmp's output, so that
        // output sees the reported status too.
        reportedMap.forEach((k, v) -> {
            v.put("status", AlarmReportStatusEnum.REPORTED.getStatus());
        });

        // The putAll order sets precedence for a code found in several maps. For example, code A
        // in both reportedMap and eliminationMap ends up with the elimination entry, because it is
        // added last.
        HashMap<String, JSONObject> alarm4Update = new HashMap<>();
        alarm4Update.putAll(reportedMap);
        alarm4Update.putAll(generationMap);
        alarm4Update.putAll(eliminationMap);

        newOutputParamsMap.put("alarm_for_update", alarm4Update);

        // 针对不同模式的Redis处理
        if (StringUtils.isEmpty(serviceType)) {// serviceType为空时使用mode
            // For example, service_type "" with report_mode "x" uses "x" as the service type for
            // the device map.
            serviceType = mode;
        }
        // An empty merged set removes the device's entry instead of storing an empty map.
        if (CollectionUtil.isEmpty(alarm4Update)) {
            AlarmReportHelper.deleteDeviceMap(alarmReportChain.getDeviceType(), alarmReportChain.getDeviceName(), serviceType);
        } else {
            AlarmReportHelper.updateDeviceMap(alarmReportChain.getDeviceType(), alarmReportChain.getDeviceName(), serviceType, alarm4Update);
        }
    }
}
