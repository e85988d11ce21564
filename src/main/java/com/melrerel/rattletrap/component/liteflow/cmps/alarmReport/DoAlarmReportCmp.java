package com.melrerel.rattletrap.component.liteflow.cmps.alarmReport;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.AlarmReportHelper;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportServiceEnum;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If-node that builds the alarm message from the generation and elimination maps and pushes it.
 * The returned flag tells the chain whether the push succeeded.
 */
@LiteflowComponent(id = DoAlarmReportCmp.CMP_NAME, name = "推送报警是否成功")
public class DoAlarmReportCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(DoAlarmReportCmp.class);
    public static final String CMP_NAME = "doAlarmReportCmp";

    @Override
    @SuppressWarnings("unchecked")
    public boolean processIf() throws Exception {
        Object requestData = this.getRequestData();
        return Objects.requireNonNull(SpringContextUtil.getBean(DoAlarmReportCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    @SuppressWarnings("unchecked")
    public boolean run(RattletrapDeviceChain alarmReportChain) throws Exception {
        boolean flag = false;

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Registered up front, so if sending throws, the input parameters are still recorded but
        // the output map stays empty.
        alarmReportChain.getTuskCmpStepMap().put(DoAlarmReportCmp.CMP_NAME, newCmpStepMap);

        String serviceType = (String) alarmReportChain.getInputParamMap().get("service_type");
        newInputParamsMap.put("service_type", serviceType);

        String reportMode = (String) alarmReportChain.getInputParamMap().get("report_mode");
        // The combined alarm is built once and stored as report_alarm, even on the path where some
        // services are sent a generation-only message.
        JSONObject alarm = getReportAlarm(alarmReportChain);
        // "confirm" sends only to the LOTHAR routing key and returns the confirm result. Any other
        // mode, null included, fans out to every service.
        if ("confirm".equals(reportMode)) {
            flag = sendUnConfirmAlarm(alarm);
        } else {
            flag = sendConfirmAlarm(alarmReportChain, serviceType, alarm);
        }

        newOutputParamsMap.put("report_alarm", alarm);
        newOutputParamsMap.put("report_success", flag);

        return flag;
    }

    /**
     * 发送确认类型报警
     * @param alarm 需要推送的报警
     */
    private static boolean sendUnConfirmAlarm(JSONObject alarm) throws Exception {
        String routeKey = "report." + AlarmReportServiceEnum.LOTHAR.getRoutingKey();
        boolean flag = AlarmReportHelper.sendConfirm(routeKey, "alarm.topic", alarm);
        log.debug("[DEVICE_ALARM][SEND], routingKey:{}, object:{}", routeKey, alarm);
        return flag;
    }

    /**
     * 发送无确认类型报警
     * @param alarmReportChain 链路
     * @param serviceType 推送服务类型
     * @param alarm 需要推送的报警
     */
    private boolean sendConfirmAlarm(RattletrapDeviceChain alarmReportChain, String serviceType, JSONObject alarm) throws Exception {
        // Each enum value gets its own publish to "alarm.topic" with routing key "report." plus
        // the value's key.
        for (AlarmReportServiceEnum value : AlarmReportServiceEnum.values()) {
            // With no service type given, LOTHAR is left out of the fan-out.
            if (StringUtil.isEmpty(serviceType) && AlarmReportServiceEnum.LOTHAR.equals(value)) {
                continue;
            }

            // Services flagged onlyGenerate get a message holding only generation alarms, and are
            // skipped when there are none.
            if (value.isOnlyGenerate()) {
                alarm = getReportAlarmGenerate(alarmReportChain);
                if (ObjectUtil.isNull(alarm)) {
                    continue;
                }
            }

            String routeKey = "report." + value.getRoutingKey();
            AlarmReportHelper.sendUnConfirm(routeKey, "alarm.topic", alarm);
            log.debug("[DEVICE_ALARM][SEND]: routingKey:{}, object:{}", routeKey, alarm);
        }

        // Success here only means no exception was thrown; the result of sendUnConfirm is not
        // checked.
        return true;
    }

    /**
     * 获取所有的报警信息
     * @param alarmReportChain 链路
     */
    @SuppressWarnings("unchecked")
    private JSONObject getReportAlarm(RattletrapDeviceChain alarmReportChain) throws Exception {
        // alarm_info lists the generation values first, then the elimination values. Both maps
        // must be non-null, since their values are read directly.
        JSONObject alarm = createAlarm(alarmReportChain);
        Map<String, JSONObject> generationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetAlarmReport4GenerationCmp.CMP_NAME,
                "alarm_code_map_for_generation");
        Map<String, JSONObject> eliminationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetAlarmReport4EliminationCmp.CMP_NAME,
                "alarm_code_map_for_elimination");
        Collection<JSONObject> alarm4Report = new ArrayList<>();
        alarm4Report.addAll(generationMap.values());
        alarm4Report.addAll(eliminationMap.values());
        alarm.put("alarm_info", alarm4Report);
        return alarm;
    }

    /**
     * 只获取生成报警
     * @param alarmReportChain 链路
     */
    @SuppressWarnings("unchecked")
    private JSONObject getReportAlarmGenerate(RattletrapDeviceChain alarmReportChain) throws Exception {
        JSONObject alarm = createAlarm(alarmReportChain);
        Map<String, JSONObject> generationMap = (HashMap<String, JSONObject>) RattletrapLiteFlowHelper.getCmpOutputValue(alarmReportChain, GetAlarmReport4GenerationCmp.CMP_NAME,
                "alarm_code_map_for_generation");
        // A null return tells the caller to skip this service.
        if (CollectionUtil.isEmpty(generationMap)) {
            return null;
        }
        Collection<JSONObject> alarm4Report = new ArrayList<>();
        alarm4Report.addAll(generationMap.values());
        alarm.put("alarm_info", alarm4Report);
        return alarm;
    }

    /**
     * 构建返回报文
     * @param alarmReportChain 链路
     */
    private static JSONObject createAlarm(RattletrapDeviceChain alarmReportChain) throws Exception {
        String serviceType = (String) alarmReportChain.getInputParamMap().get("service_type");
        JSONObject alarm = new JSONObject();
        alarm.put("deviceType", alarmReportChain.getDeviceType());
        alarm.put("deviceName", alarmReportChain.getDeviceName());
        alarm.put("tuskServiceType", serviceType);
        alarm.put("time", DateUtil.currentMilli());
        alarm.put("tuskServiceType", serviceType);
        return alarm;
    }

}
