/*
 * Decides which device alarms need a generation or an elimination report, keeps each device's
 * per-alarm report state in Redis hashes, and publishes reports to RabbitMQ.
 * getAlarmReport4Generation and getAlarmReport4Elimination take the current alarm map and the
 * stored report map and sort entries into output maps. They do this by mutating and sharing the
 * same JSONObject instances. getDeviceMap and updateDeviceMap read and write the stored state.
 * reportAlarmGeneration and reportAlarmElimination look up an earlier alarm through
 * TuskServiceAlarmHelper, normalize the payload in getAlarm and send it to every
 * AlarmReportServiceEnum routing key on the alarm.topic exchange.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.FutureHelper;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportChainModeEnum;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportServiceEnum;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportStatusEnum;
import com.melrerel.rattletrap.device.listener.enums.AlarmReportTypeEnum;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class AlarmReportHelper {

    private static final Logger log = LoggerFactory.getLogger(AlarmReportHelper.class);

    /**
     * Hash key prefix. The full key is prefix + optional (from + ":") + deviceType + ":" +
     * deviceName, and the hash field names are the keys of the map returned by getDeviceMap.
     */
    public static final String DEVICE_REPORT_STATUS_KEY = "rattletrap:device:alarmReportStatus:";

    //存储在值内
    public static final String ALARM_REPORT_STATUS = "status";
    /**
     * Field names read and written inside each alarm JSON: report_type holds the GENERATION or
     * ELIMINATION code, and uid holds the report id.
     */
    public static final String REPORT_TYPE = "report_type";
    public static final String CONFIRM = "confirm";
    public static final String UID = "uid";

    /**
     * Fills alarmCodeMap4Elimination from the stored report map. An entry still REPORTING is
     * queued again only if it was already an elimination and its code is no longer current. Any
     * other entry whose code is absent from the current map, or every such entry when that map is
     * null, becomes an elimination. Entries are the same objects as in alarmReportMap, so the
     * caller's map changes too. Example: stored E1 not REPORTING with type GENERATION, current map
     * empty, gives E1 in the output with type ELIMINATION and no status.
     */
    public static void getAlarmReport4Elimination(Map<String, JSONObject> currentAlarmCodeMap,
                                                  Map<String, JSONObject> alarmReportMap,
                                                  Map<String, JSONObject> alarmCodeMap4Elimination) {
        //上报中、类型为消除报警且当前报警码中已无的,放入待消除集合
        for (String alarmCode : alarmReportMap.keySet()) {
            JSONObject jsonObject = alarmReportMap.get(alarmCode);

            if (AlarmReportStatusEnum.REPORTING.getStatus().equals(jsonObject.getString(AlarmReportHelper.ALARM_REPORT_STATUS))) {
                if (Objects.equals(jsonObject.getInteger(AlarmReportHelper.REPORT_TYPE), AlarmReportTypeEnum.ELIMINATION.getCode()) &&
                        !currentAlarmCodeMap.containsKey(alarmCode)) {
                    jsonObject.remove(AlarmReportHelper.ALARM_REPORT_STATUS);
                    alarmCodeMap4Elimination.put(alarmCode, jsonObject);
                }
            }
            //当前报警码为空或不含此码时,转为消除报警
            else if (ObjectUtil.isNull(currentAlarmCodeMap) || !currentAlarmCodeMap.containsKey(alarmCode)) {
                jsonObject.remove(AlarmReportHelper.ALARM_REPORT_STATUS);
                jsonObject.put(AlarmReportHelper.REPORT_TYPE, AlarmReportTypeEnum.ELIMINATION.getCode());
                alarmCodeMap4Elimination.put(alarmCode, jsonObject);
            }
        }
    }

    /**
     * The first pass splits current alarms. Codes absent from the stored map get report_type
     * GENERATION and a uid of serviceTypePrefix plus a generated id, then go to
     * alarmCodeMap4Generation. Codes already stored go to alarmCodeMap4Reported as the stored
     * object. The second pass queues again any stored entry that is still REPORTING as GENERATION
     * and whose code is still current. Such a code then appears in both output maps as the same
     * object, with status removed.
     */
    public static void getAlarmReport4Generation(String serviceTypePrefix,
                                                 Map<String, JSONObject> currentAlarmCodeMap,
                                                 Map<String, JSONObject> reportAlarmMap,
                                                 Map<String, JSONObject> alarmCodeMap4Generation,
                                                 Map<String, JSONObject> alarmCodeMap4Reported) {
        //未上报过的当前报警放入待产生集合,已上报过的放入已上报集合
        for (String alarmCode : currentAlarmCodeMap.keySet()) {
            JSONObject jsonObject = currentAlarmCodeMap.get(alarmCode);

            //alarm_report key不存在, 或alarm_report 值为null时
            if (ObjectUtil.isNull(reportAlarmMap) || !reportAlarmMap.containsKey(alarmCode)) {
                jsonObject.put(AlarmReportHelper.REPORT_TYPE, AlarmReportTypeEnum.GENERATION.getCode());
                jsonObject.put(AlarmReportHelper.UID, serviceTypePrefix + CodeUtil.generate15UUID());
                alarmCodeMap4Generation.put(alarmCode, jsonObject);
            } else {
                // The stored object replaces the current one, so the reported map carries the
                // earlier uid and report fields.
                jsonObject = reportAlarmMap.get(alarmCode);
                alarmCodeMap4Reported.put(alarmCode, jsonObject);
            }
        }

        //上报中、类型为产生报警且当前报警码中仍有的,重新放入待产生集合
        for (String alarmCode : reportAlarmMap.keySet()) {
            JSONObject jsonObject = reportAlarmMap.get(alarmCode);

            if (AlarmReportStatusEnum.REPORTING.getStatus().equals(jsonObject.getString(AlarmReportHelper.ALARM_REPORT_STATUS))) {
                if (Objects.equals(jsonObject.getInteger(AlarmReportHelper.REPORT_TYPE), AlarmReportTypeEnum.GENERATION.getCode())
                        && currentAlarmCodeMap.containsKey(alarmCode)) {
                    jsonObject.remove(AlarmReportHelper.ALARM_REPORT_STATUS);
                    // A fresh uid replaces the stored one, so the repeated generation carries a
                    // new id.
                    jsonObject.put(AlarmReportHelper.UID, serviceTypePrefix + CodeUtil.generate15UUID());
                    alarmCodeMap4Generation.put(alarmCode, jsonObject);
                }
            }
        }
    }

    /**
     * With a non-empty from, reads the from-qualified hash; an empty or null from falls back to
     * the key without from. Each value is serialized and parsed again with fastjson, so the
     * returned map holds JSONObjects keyed by the field name as a string.
     */
    public static Map<String, JSONObject> getDeviceMap(String deviceType, String deviceName, String from) {
        if (StringUtil.isEmpty(from)) {
            return getDeviceMap(deviceType, deviceName);
        }
        Map<Object, Object> map = RattletrapLettuceClient.getInstance().hmget(DEVICE_REPORT_STATUS_KEY + from + ":" + deviceType + ":" + deviceName);
        return map.entrySet().stream()
                .collect(
                        Collectors.toMap(
                                e -> e.getKey().toString(),
                                e -> JSONObject.parseObject(JSONObject.toJSONString(e.getValue())))
                );
    }

    /**
     * Uses the key without the from segment: prefix + deviceType + ":" + deviceName.
     */
    public static Map<String, JSONObject> getDeviceMap(String deviceType, String deviceName) {
        Map<Object, Object> map = RattletrapLettuceClient.getInstance().hmget(DEVICE_REPORT_STATUS_KEY + deviceType + ":" + deviceName);
        return map.entrySet().stream()
                .collect(
                        Collectors.toMap(
                                e -> e.getKey().toString(),
                                e -> JSONObject.parseObject(JSONObject.toJSONString(e.getValue())))
                );
    }

    /**
     * Writes the given map into the hash with hmset, using the same key layout and the same
     * empty-from fallback as getDeviceMap.
     */
    public static void updateDeviceMap(String deviceType, String deviceName, String from, Map<String, JSONObject> map) {
        if (StringUtil.isEmpty(from)) {
            updateDeviceMap(deviceType, deviceName, map);
            return;
        }
        RattletrapLettuceClient.getInstance().hmset(DEVICE_REPORT_STATUS_KEY + from + ":" + deviceType + ":" + deviceName, map);
    }

    public static void updateDeviceMap(String deviceType, String deviceName, Map<String, JSONObject> map) {
        RattletrapLettuceClient.getInstance().hmset(DEVICE_REPORT_STATUS_KEY + deviceType + ":" + deviceName, map);
    }

    /**
     * Unlike the getter and the setter, always builds the from-qualified key, with no fallback for
     * an empty from.
     */
    public static void deleteDeviceMap(String deviceType, String deviceName, String from) {
        RattletrapLettuceClient.getInstance().del(DEVICE_REPORT_STATUS_KEY + from + ":" + deviceType + ":" + deviceName);
    }

    /**
     * Pattern lookup of every key that starts with the report-status prefix.
     */
    private static Set<String> keys() {
        return RattletrapLettuceClient.getInstance().keys(DEVICE_REPORT_STATUS_KEY + "*");
    }

    /**
     * Collects device identifiers from two sources into one set. The first is the report-state
     * keys, with the prefix and any confirm or unconfirm mode segment stripped. The second is
     * DeviceAlarmReqListener's alarm map, where outer key + ":" + device name has
     * "rattletrap:device:alarm:" stripped. Matching results merge: prefix + mode + ":agv:A1" and
     * outer key "rattletrap:device:alarm:agv" with device A1 both yield "agv:A1".
     */
    public static Set<String> getKeySet() {
        Set<String> res = new HashSet<>();

        Set<String> reportKeys = keys();
        for (String reportKey : reportKeys) {
            if (reportKey.contains(AlarmReportChainModeEnum.CONFIRM.getValue())) {
                reportKey = reportKey.replace(DEVICE_REPORT_STATUS_KEY + AlarmReportChainModeEnum.CONFIRM.getValue() + ":", "");
            } else if (reportKey.contains(AlarmReportChainModeEnum.UN_CONFIRM.getValue())) {
                reportKey = reportKey.replace(DEVICE_REPORT_STATUS_KEY + AlarmReportChainModeEnum.UN_CONFIRM.getValue() + ":", "");
            } else {
                reportKey = reportKey.replace(DEVICE_REPORT_STATUS_KEY, "");
            }
            res.add(reportKey);
        }

        HashSet<String> alarmKeys = new HashSet<>();

        Map<String, Map<Object, Object>> alarmMap = DeviceAlarmReqListener.getAlarmMap();
        for (Map.Entry<String, Map<Object, Object>> entry : alarmMap.entrySet()) {

            String keyPrefix = entry.getKey();

            for (Object deviceName : entry.getValue().keySet()) {
                String key = keyPrefix + ":" + deviceName;
                alarmKeys.add(key);
            }

        }

        for (String alarmKey : alarmKeys) {
            alarmKey = alarmKey.replace("rattletrap:device:alarm:", "");
            res.add(alarmKey);
        }

        return res;
    }

    /**
     * If TuskServiceAlarmHelper already holds an alarm for this code, only its first alarm_info
     * uid is copied into the incoming alarm and nothing is sent. Otherwise the alarm is normalized
     * as a GENERATION and sent unconfirmed to "report." + each routing key. Any exception is
     * logged, and the alarm, possibly already changed in place, is still returned.
     */
    public static JSONObject reportAlarmGeneration(String alarmCode, JSONObject alarm) {
        try {
            JSONObject oldAlarm = TuskServiceAlarmHelper.getAlarm(alarmCode);
            //已上报过的报警沿用旧的uid,不再重复发送
            if (oldAlarm != null) {
                String uid = oldAlarm.getJSONArray("alarm_info").getJSONObject(0).getString("uid");
                alarm.getJSONArray("alarm_info").getJSONObject(0).put("uid", uid);
                return alarm;
            }

            // getAlarm changes and returns the same object, so the caller's reference sees the
            // normalized payload.
            alarm = getAlarm(alarm, AlarmReportTypeEnum.GENERATION.getCode());

            for (AlarmReportServiceEnum value : AlarmReportServiceEnum.values()) {
                String routeKey = "report." + value.getRoutingKey();
                sendUnConfirm(routeKey, "alarm.topic", alarm);
                log.debug("[DEVICE_ALARM][SEND]: routingKey:{}, object:{}", routeKey, alarm);
            }

        } catch (Exception e) {
            log.error("[ALARM_GENERATION][ERROR] alarmCode={} alarm={}", alarmCode, alarm, e);
        }
        return alarm;
    }

    /**
     * Sends an ELIMINATION only for a code that TuskServiceAlarmHelper still holds, built from
     * that stored alarm. An unknown code sends nothing, and failures are logged rather than
     * thrown.
     */
    public static void reportAlarmElimination(String alarmCode) {
        try {
            JSONObject oldAlarm = TuskServiceAlarmHelper.getAlarm(alarmCode);
            if (oldAlarm == null) {
                return;
            }

            JSONObject alarm = getAlarm(oldAlarm, AlarmReportTypeEnum.ELIMINATION.getCode());

            for (AlarmReportServiceEnum value : AlarmReportServiceEnum.values()) {
                String routeKey = "report." + value.getRoutingKey();
                sendUnConfirm(routeKey, "alarm.topic", alarm);
                log.debug("[DEVICE_ALARM][SEND]: routingKey:{}, object:{}", routeKey, alarm);
            }

        } catch (Exception e) {
            log.error("[ALARM_ELIMINATION][ERROR] alarmCode={}", alarmCode, e);
        }
    }

    /**
     * Builds the elimination from the given alarm without a lookup. It has no try block, so an
     * exception from getAlarm, such as a missing alarm_info, reaches the caller. Send errors are
     * still caught inside sendUnConfirm.
     */
    public static void reportAlarmElimination(JSONObject oldAlarm) {

        JSONObject alarm = getAlarm(oldAlarm, AlarmReportTypeEnum.ELIMINATION.getCode());

        for (AlarmReportServiceEnum value : AlarmReportServiceEnum.values()) {
            String routeKey = "report." + value.getRoutingKey();
            sendUnConfirm(routeKey, "alarm.topic", alarm);
            log.debug("[DEVICE_ALARM][SEND]: routingKey:{}, object:{}", routeKey, alarm);
        }
    }

    /**
     * Normalizes the payload in place. It stamps tuskServiceType and keeps only the first
     * alarm_info entry, dropping any others when the array is replaced. It gives that entry an
     * "r_"-prefixed generated uid when the uid is empty, and sets its report_type. Eliminations
     * also get time set to the current milliseconds. Example: two uid-less entries with type
     * ELIMINATION yield one entry with an "r_" uid.
     */
    private static JSONObject getAlarm(JSONObject alarm, Integer reportType) {
        alarm.put("tuskServiceType", "rattletrap");
        JSONObject alarmInfo = alarm.getJSONArray("alarm_info").getJSONObject(0);

        //报警没有唯一码时补全
        String uid = StringUtil.isEmpty(alarmInfo.getString(UID)) ? "r_" + CodeUtil.generate15UUID() : alarmInfo.getString(UID);

        alarmInfo.put(UID, uid);
        alarmInfo.put(REPORT_TYPE, reportType);
        JSONArray alarmInfos = new JSONArray();
        alarmInfos.add(alarmInfo);
        alarm.put("alarm_info", alarmInfos);

        if (reportType.equals(AlarmReportTypeEnum.ELIMINATION.getCode())) {
            alarm.put("time", DateUtil.currentMilli());
        }

        return alarm;
    }

    /**
     * Publishes without waiting for any confirmation, through the unconfirmedRabbitTemplate bean,
     * which is looked up on each call. Any error, including a failed bean lookup, is logged and
     * swallowed, so the caller cannot tell whether the message went out.
     */
    public static void sendUnConfirm(String routingKey, String exchange, JSONObject message) {
        try {
            RabbitTemplate alarmRabbitTemplate = SpringContextUtil.getBean("unconfirmedRabbitTemplate", RabbitTemplate.class);
            alarmRabbitTemplate.convertAndSend(exchange, routingKey, message.toJSONString());
        } catch (Exception e) {
            log.error("[ALARM_REPORT][SEND][UNCONFIRMED] exchange={} routingKey={} message={}", exchange, routingKey, message, e);
        }
    }

    /**
     * Publishes a persistent message and blocks in FutureHelper.await until a result arrives for
     * its id. It returns true only for a non-null Boolean true. The same generated msgId serves as
     * the message's correlation id, the CorrelationData id and the future's key. Exceptions from
     * the send or the wait propagate to the caller.
     */
    public static boolean sendConfirm(String routingKey, String exchange, JSONObject message) throws Exception {
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryMode(MessageDeliveryMode.PERSISTENT);
        //生成uuid存入correlation_data
        String msgId = CodeUtil.generate15UUID();
        properties.setCorrelationId(msgId);
        Message requestMessage = new Message(message.toJSONString().getBytes(), properties);
        // The future is created before convertAndSend, so it already exists under msgId when the
        // send happens.
        FutureHelper.createFuture(msgId);

        RabbitTemplate rabbitTemplate = SpringContextUtil.getBean("rabbitTemplate", RabbitTemplate.class);
        rabbitTemplate.convertAndSend(exchange, routingKey, requestMessage, new CorrelationData(msgId));

        Object result = FutureHelper.await(msgId);

        // A non-null result that is not a Boolean fails this cast with a ClassCastException.
        return ObjectUtil.isNotNull(result) && (boolean) result;
    }

}
