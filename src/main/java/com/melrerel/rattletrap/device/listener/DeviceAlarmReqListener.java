/*
 * Turns device alarm reports into stored alarm records, ALARM_REPORT events and reply commands.
 * The reports come from AMQP messages or direct calls. Records live in Redis hashes: the hash name
 * is KEY plus an optional source ("merlin", "lothar", "rattletrap") and the device type, the field
 * is the device name, and the value is JSON with an alarm_info array. dealWithAlarm stores a
 * per-source record and then sends a PLATFORM_ALARM command back to the registered device over
 * MQTT or UDP. updateDeviceAlarm and removeDeviceAlarm merge or remove single alarm codes in a
 * per-source record. clearAlarm expires records by their time field, and getMap merges all records
 * per device.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.alarm.util.TuskAlarmUtil;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.Publisher;
import com.melrerel.common.task.event.enums.EventTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttGateway;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.DefaultDeviceAlarmConfig;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.device.event.AlarmReportListener;
import com.melrerel.rattletrap.device.listener.enums.MerlinAlarmInfoEnum;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring bean that also acts as an AMQP MessageListener. Its init must run before updates, so that
 * the events raised by update reach alarmReportListener.
 */
@Component
public class DeviceAlarmReqListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(DeviceAlarmReqListener.class);

    /**
     * Prefix of every hash used here: KEY+deviceType for doAlarm, KEY+from+":"+deviceType for
     * per-source records, and KEY+from+":"+tuskServiceId+":"+deviceType for bulk offline alarms.
     * keys() matches all of them with KEY*.
     */
    public static final String KEY = "rattletrap:device:alarm:";

    /**
     * Age limit in seconds for clearAlarm; it is 60 when the property is not set.
     */
    @Value("${rattletrap.device.alarm.timeout:60}")
    private Integer timeout;

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;
    @Autowired
    private MqttGateway mqttGateway;
    @Autowired
    private AlarmReportListener alarmReportListener;

    @PostConstruct
    public void init() {
        // Registers the listener once, after injection. From then on, every
        // Publisher.notifyListeners call in update reaches it.
        Publisher.addListener(alarmReportListener);
    }

    @Override
    public void onMessage(Message message) {
        // Decodes the body with the platform default charset.
        String msg = new String(message.getBody());
        log.trace("[AMQP][ACCEPT]: message={}", msg);

        // A body that is not a JSON object fails here, so dealWithAlarm never runs for it.
        JSONObject srcJson = JSON.parseObject(msg);
        dealWithAlarm(srcJson);
    }

    /**
     * Builds the reply command from whichever source key is present, checked in the order merlin,
     * lothar, rattletrap. Only the first match is used. With none of them present, nothing is
     * stored, but a registered device is still sent a command holding just the id/dev_type fields.
     */
    public void dealWithAlarm(JSONObject srcJson) {
        JSONObject request = new JSONObject();
        String deviceName = srcJson.getString("id");
        String deviceType = srcJson.getString("dev_type");

        // Only devices whose type is in AGV_DEVICE_LIST get their id echoed back, as an integer,
        // with their dev_type.
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            request.put("id", srcJson.getInteger("id"));
            request.put("dev_type", deviceType);
        }
        if (srcJson.containsKey("merlin")) {

            JSONArray merlinAlarmArray = (JSONArray) srcJson.get("merlin");
            StringBuilder alarmCode = new StringBuilder("PM");
            // merlinAlarmCode must be present, because the Integer is unboxed into an int.
            int merlinAlarmCode = srcJson.getInteger("merlinAlarmCode");
            // Codes below 1000 go through StringUtil.fullZero with width 4 before being appended.
            // Larger codes are appended as they are, so 1234 becomes PM1234.
            if (merlinAlarmCode < 1000) {
                alarmCode.append(StringUtil.fullZero(merlinAlarmCode, 4));
            } else {
                alarmCode.append(merlinAlarmCode);
            }
            // The built code must be a key of MERLIN_ALARM_EN_MAP. Its text becomes the single
            // entry of alarms.
            String alarmDetail = MerlinAlarmInfoEnum.MERLIN_ALARM_EN_MAP.get(alarmCode.toString());
            // unknown merlin alarm codes are ignored
            if (null == alarmDetail) {
                return;
            }
            request.put("msg_type", DeviceMsgTypeEnum.PLATFORM_ALARM.getDevice());
            request.put("taskState", srcJson.get("taskState"));
            request.put("alarm_code", alarmCode);
            request.put("alarms", List.of(alarmDetail));
            // Stores a per-source record under the "merlin" source before the command is sent.
            updateMerlinAlarm(deviceName, deviceType, alarmCode, merlinAlarmCode);
        } else if (srcJson.containsKey("lothar")) {
            request.put("msg_type", DeviceMsgTypeEnum.PLATFORM_ALARM.getDevice());
            request.put("taskState", srcJson.get("taskState"));
            // Lothar reports need both fields: a top-level alarm_code for the command, and an
            // alarm_info array for the alarm texts.
            request.put("alarm_code", srcJson.getString("alarm_code"));
            request.put("alarms", this.getAlarmDetail(srcJson));
            updateLotharAlarm(srcJson, deviceName, deviceType);
        } else if (srcJson.containsKey("rattletrap")) {

            request.put("msg_type", DeviceMsgTypeEnum.PLATFORM_ALARM.getDevice());
            request.put("taskState", srcJson.get("taskState"));
            // The command's code comes from the first alarm_info element only, so that array must
            // be non-empty.
            request.put("alarm_code", srcJson.getJSONArray("alarm_info").getJSONObject(0).getString("alarm_code"));
            request.put("alarms", getAlarmDetail(srcJson));
            // Stamps the service name onto the stored report itself, not onto the command.
            srcJson.put("tuskServiceName", LotharUtil.getTuskServiceName());
            Object audibleVisualValue = RattletrapInitHelper.getParam("audible_visual_alarms");
            if (ObjectUtil.isNotNull(audibleVisualValue)) {
                // The parameter is a comma-separated list of codes, compared exactly as split. A
                // space after a comma stays part of the next code.
                List<String> audibleVisualAlarms = Arrays.asList(audibleVisualValue.toString().split(","));
                if (audibleVisualAlarms.contains(request.getString("alarm_code"))) {
                    // Codes on the list get extra light and sound fields in the command sent to
                    // the device.
                    request.put("lightColor", "BLUE");
                    request.put("soundId", 53);
                    request.put("lightMode", "BREATH");
                    request.put("lightFreq", "FAST");
                }
            }
            // The whole report, including tuskServiceName, becomes the "rattletrap" record for
            // this device.
            update(srcJson, "rattletrap");
            LogUtil.debug(deviceName, "[DEVICE_ALARM][UPDATE]: deviceName={} {}", deviceName, srcJson);
        }

        // Storing has already happened by this point. An unregistered device only misses the reply
        // command.
        JSONObject deviceReg = deviceRegReqListener.getOne(deviceName, deviceType);
        if (null == deviceReg) {
            return;
        }
        // The registered dev_type replaces any value copied from the report.
        request.put("dev_type", deviceReg.getString("dev_type"));
        // The command goes out only for MQTT or UDP registrations; any other protocol sends
        // nothing.
        if (ProtocolTypeEnum.MQTT.getType().equals(deviceReg.getString("protocol"))) {
            // The topic is built from the device name by RabbitUtil.MqttTopic. The 0 passed to
            // sendToMqtt is its second argument.
            String topic = RabbitUtil.MqttTopic.getTopic(deviceName, "device/deviceId/cmd");
            mqttGateway.sendToMqtt(topic, 0, JSON.toJSONString(request));
            LogUtil.info(deviceName, "[MQTT][SEND]: deviceName={} topic={} msg={}", deviceName, topic, request);
            LogUtil.debug(deviceName, "[DEVICE_ALARM][SEND]: deviceName={} cmd={}", deviceName, request);
        } else if (ProtocolTypeEnum.UDP.getType().equals(deviceReg.getString("protocol"))) {
            // UDP replies need a channel recorded under this device name. Without one, the command
            // is dropped with no log.
            ChannelVo channelVo = ChannelHelper.udpMap.get(deviceName);
            if (null != channelVo) {
                // Sends the command as UTF-8 JSON in one datagram to the sender address stored
                // with the channel.
                channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(request), CharsetUtil.UTF_8), channelVo.getSender()));
                LogUtil.debug(deviceName, "[UDP][SEND]: deviceName={} cmd={}", deviceName, request);
                LogUtil.debug(deviceName, "[DEVICE_ALARM][SEND]: deviceName={} cmd={}", deviceName, request);
            }
        }
    }

    /**
     * Collects alarm texts from alarm_info, which must be present. Per element, args take
     * precedence over detail. For example, [{args:["a","b"]},{detail:"c"}] gives ["a","b","c"],
     * and an element with neither adds nothing.
     */
    private List<String> getAlarmDetail(JSONObject alarmJson) {
        List<String> details = new ArrayList<>();
        JSONArray alarmInfo = alarmJson.getJSONArray("alarm_info");
        for (int i = 0; i < alarmInfo.size(); i++) {
            JSONObject alarm = alarmInfo.getJSONObject(i);
            if (null != alarm.get("args")) {
                alarm.getJSONArray("args").forEach(arg -> details.add((String) arg));
            } else if (null != alarm.getString("detail")) {
                details.add(alarm.getString("detail"));
            }
        }
        return details;
    }

    /**
     * Writes a minimal record holding only the alarm code, with tuskServiceName fixed to "lothar".
     * It replaces any previous lothar record for the device rather than merging with it.
     */
    private void updateLotharAlarm(JSONObject srcJson, String deviceName, String deviceType) {
        JSONObject rattletrapAlarm = new JSONObject();
        JSONArray alarmArray = new JSONArray();
        JSONObject alarm = new JSONObject();
        alarm.put("alarm_code", srcJson.getString("alarm_code"));
        alarmArray.add(alarm);
        rattletrapAlarm.put("alarm_info", alarmArray);
        rattletrapAlarm.put("tuskServiceName", "lothar");
        rattletrapAlarm.put("deviceName", deviceName);
        rattletrapAlarm.put("deviceType", deviceType);
        rattletrapAlarm.put("time", DateUtil.currentMilli());

        update(rattletrapAlarm, "lothar");
        LogUtil.debug(deviceName, "[DEVICE_ALARM][UPDATE]: deviceName={} {}", deviceName, rattletrapAlarm);
    }

    /**
     * Grade comes from the numeric code: below 200 gives 2, 200 to 999 gives 1, and 1000 or more
     * gives 3. So 150 gives 2, 500 gives 1 and 1200 gives 3. tuskServiceName is added only when
     * the device status exists and its map z resolves to a service id.
     */
    private void updateMerlinAlarm(String deviceName, String deviceType, StringBuilder alarmCode, int merlinAlarmCode) {
        JSONObject rattletrapAlarm = new JSONObject();
        JSONArray alarmArray = new JSONArray();
        JSONObject alarm = new JSONObject();
        if (merlinAlarmCode < 200) {
            alarm.put("grade", 2);
        } else if (merlinAlarmCode < 1000) {
            alarm.put("grade", 1);
        } else {
            alarm.put("grade", 3);
        }
        alarm.put("alarm_code", alarmCode);
        alarmArray.add(alarm);
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        if (null != deviceStatus) {
            Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(deviceStatus.getInteger("z"));
            if (null != tuskServiceId) {
                rattletrapAlarm.put("tuskServiceName", PaladinHelper.getTuskServiceName(tuskServiceId));
            }
        }
        rattletrapAlarm.put("alarm_info", alarmArray);
        rattletrapAlarm.put("deviceName", deviceName);
        rattletrapAlarm.put("deviceType", deviceType);
        rattletrapAlarm.put("time", DateUtil.currentMilli());

        update(rattletrapAlarm, "merlin");
        LogUtil.debug(deviceName, "[DEVICE_ALARM][UPDATE]: deviceName={} {}", deviceName, rattletrapAlarm);

    }

    /**
     * 设备告警处理<br>
     * 更新redis告警台账并发出告警事件；告警内容为空时删除该设备的告警，
     * 否则将每条告警按等级推送到RabbitMQ<br>
     *
     * @param srcJson 设备上报的告警消息
     */
    public void doAlarm(JSONObject srcJson) throws Exception {
        // 1、用deviceName当作key
        String deviceName = srcJson.getString("id");
        // update uses deviceName as the hash field, so it must be copied into the report first.
        srcJson.put("deviceName", deviceName);
        // 1、获取设备类型
        String deviceType = DeviceStatusReqListener.getDeviceType(srcJson);
        // An empty type is later replaced by "other" in update, which changes the hash the record
        // lands in.
        srcJson.put("deviceType", deviceType);
        // 2、更新当前时间戳
        srcJson.put("time", DateUtil.currentMilli());
        // 3、获取设备状态
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        // 4、设备状态不为空时，根据地图z值设置服务名称
        if (null != deviceStatus) {
            Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(deviceStatus.getInteger("z"));
            srcJson.put("tuskServiceName", PaladinHelper.getTuskServiceName(tuskServiceId));
        }
        // 5、更新deviceAlarm数据到key-value数据库中
        update(srcJson);
        // At this point the source-less hash KEY+deviceType has been written and an ALARM_REPORT
        // event has been raised, even for an empty report.
        LogUtil.debug(deviceName, "deviceInfo=REPORT_ALARM {}", srcJson);
        // 6、排除设备无异常的告警数据
        JSONArray jsonArray = (JSONArray) srcJson.get("alarm_info");
        // An empty alarm_info means the device has cleared its alarms. The record written just
        // above is deleted again, so only the event remains.
        if (CollectionUtil.isEmpty(jsonArray)) {
            delete(deviceName, deviceType);
            LogUtil.debug(deviceName, "[DEVICE_ALARM][UPDATE]: deviceName={} {}",
                    srcJson.getString("deviceName"), srcJson);
            return;
        }
        // 7、把每一条告警数据推送到RabbitMQ中
        for (Object alarmObject : jsonArray) {
            // Each alarm element is changed in place so that it carries the device id before being
            // merged.
            JSONObject jsonObject = (JSONObject) alarmObject;
            jsonObject.put("id", srcJson.getString("id"));
            // Merges the alarm into the default template. The result must hold an integer grade
            // and an alarm_code.
            JSONObject targetJson = DefaultDeviceAlarmConfig.tusk();
            targetJson = JsonParseUtil.parse(targetJson, jsonObject);
            // Grade 3 maps to "high", 2 to "mid" and anything else to "low". For example, grade 2
            // with code X gives the routing key "mid.X" on the alarm.topic exchange.
            String rabbitLev = (int) targetJson.get("grade") == 3 ? "high" : (int) targetJson.get("grade") == 2 ? "mid" : "low";
            String routeKey = rabbitLev + "." + targetJson.get("alarm_code");
            log.debug("[DEVICE_ALARM][SEND], routingKey:{}, object:{}", routeKey, targetJson);
            SpringContextUtil.getBean("unconfirmedRabbitTemplate", RabbitTemplate.class)
                    .convertAndSend("alarm.topic", routeKey, JSON.toJSONString(targetJson));
        }
    }

    public JSONObject getOne(String deviceName, String deviceType) {
        // Reads the source-less record. The JSON round trip turns whatever the client returns into
        // a JSONObject. A missing field gives null.
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType, deviceName);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj));
    }

    public JSONObject getOne(String deviceName, String deviceType, String from) {
        // An empty source falls back to the source-less hash, so getOne(name, type, "") equals
        // getOne(name, type).
        if (StringUtil.isEmpty(from)) {
            return getOne(deviceName, deviceType);
        }
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + from + ":" + deviceType, deviceName);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj));
    }

    /**
     * Fills in deviceType "other" on the given object when empty, writes it, then raises
     * ALARM_REPORT with the same object. Listeners therefore see the defaulted type.
     */
    public void update(JSONObject jsonObject) {
        if (StringUtil.isEmpty(jsonObject.getString("deviceType"))) {
            jsonObject.put("deviceType", "other");
        }
        RattletrapLettuceClient.getInstance().hset(KEY + jsonObject.getString("deviceType"),
                jsonObject.getString("deviceName"), jsonObject);
        Publisher.notifyListeners(new Event(EventTypeEnum.ALARM_REPORT.getType(), jsonObject));
    }

    /**
     * Same as update(JSONObject), but writes into the per-source hash KEY+from+":"+deviceType.
     */
    public void update(JSONObject jsonObject, String from) {
        if (StringUtil.isEmpty(jsonObject.getString("deviceType"))) {
            jsonObject.put("deviceType", "other");
        }
        RattletrapLettuceClient.getInstance().hset(KEY + from + ":" + jsonObject.getString("deviceType"),
                jsonObject.getString("deviceName"), jsonObject);
        Publisher.notifyListeners(new Event(EventTypeEnum.ALARM_REPORT.getType(), jsonObject));
    }

    /**
     * Reads every hash matching KEY*, including per-source and per-service ones, keyed by the full
     * hash name.
     */
    public static Map<String, Map<Object, Object>> getAlarmMap() {
        Map<String, Map<Object, Object>> map = new HashMap<>();
        for (Object key : keys()) {
            String specificKey = (String) key;
            Map<Object, Object> alarmMap = RattletrapLettuceClient.getInstance().hmget(specificKey);
            map.put(specificKey, alarmMap);
        }
        return map;
    }

    /**
     * Creates one offline alarm (PA0030) for each device in the input, grouped as the comment
     * below shows. The device name is taken from each status value's deviceName field, not from
     * the map key. Services with an empty status map are left out of the result.
     */
    public Map<Integer, Map<String, Map<String, JSONObject>>> getTuskServiceIdAndDeviceAlarmMap(
            Map<Integer, Map<String, JSONObject>> tuskServiceIdAndOfflineDeviceStatusMap) {
        //{tuskServiceId : {deviceType : {deviceName : deviceAlarm}}}
        Map<Integer, Map<String, Map<String, JSONObject>>> tuskServiceIdAndDeviceAlarmMap = new HashMap<>(10);
        for (Map.Entry<Integer, Map<String, JSONObject>> entry : tuskServiceIdAndOfflineDeviceStatusMap.entrySet()) {
            Integer tuskServiceId = entry.getKey();
            Map<String, JSONObject> offlineDeviceStatusMap = entry.getValue();
            if (CollectionUtil.isEmpty(offlineDeviceStatusMap)) {
                continue;
            }
            for (Map.Entry<String, JSONObject> offlineDeviceStatusEntry : offlineDeviceStatusMap.entrySet()) {
                String deviceName = offlineDeviceStatusEntry.getValue().getString("deviceName");
                JSONObject deviceStatus = offlineDeviceStatusEntry.getValue();
                String deviceType = deviceStatus.getString("deviceType");
                //{deviceName : deviceAlarm}
                Map<String, JSONObject> deviceAlarmMap = null;
                //{deviceType : {deviceName : deviceAlarm}}
                Map<String, Map<String, JSONObject>> deviceTypeAndAlarmMap = tuskServiceIdAndDeviceAlarmMap.get(tuskServiceId);
                // A missing level is created here and put back at the end of the loop body, so
                // reusing an existing level is harmless.
                if (CollectionUtil.isEmpty(deviceTypeAndAlarmMap)) {
                    deviceTypeAndAlarmMap = new HashMap<>();
                }
                deviceAlarmMap = deviceTypeAndAlarmMap.get(deviceType);
                if (CollectionUtil.isEmpty(deviceAlarmMap)) {
                    deviceAlarmMap = new HashMap<>();
                }
                // Passes no taskId, activity or extra values, so the alarm carries an empty args
                // list.
                JSONObject deviceOfflineAlarm = createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.PA0030.getCode(), null, null);
                deviceOfflineAlarm.put("tuskServiceName", PaladinHelper.getTuskServiceName(tuskServiceId));
                deviceAlarmMap.put(deviceName, deviceOfflineAlarm);
                deviceTypeAndAlarmMap.put(deviceType, deviceAlarmMap);
                tuskServiceIdAndDeviceAlarmMap.put(tuskServiceId, deviceTypeAndAlarmMap);
            }
        }
        return tuskServiceIdAndDeviceAlarmMap;
    }

    /**
     * Writes each device-type level with one hmset into KEY+from+":"+tuskServiceId+":"+deviceType.
     * No event is raised, and getOne with a source does not read these hashes because of the
     * service id segment.
     */
    public void update(Map<Integer, Map<String, Map<String, JSONObject>>> tuskServiceIdAndDeviceAlarmMap, String from) {
        for (Map.Entry<Integer, Map<String, Map<String, JSONObject>>> entry : tuskServiceIdAndDeviceAlarmMap.entrySet()) {
            Integer tuskServiceId = entry.getKey();
            Map<String, Map<String, JSONObject>> deviceTypeAndAlarmMap = entry.getValue();
            for (Map.Entry<String, Map<String, JSONObject>> deviceTypeAndAlarmEntry : deviceTypeAndAlarmMap.entrySet()) {
                String deviceType = deviceTypeAndAlarmEntry.getKey();
                RattletrapLettuceClient.getInstance().hmset(KEY + from + ":" + tuskServiceId + ":" + deviceType,
                        deviceTypeAndAlarmEntry.getValue());
            }
        }
    }

    public void delete(String deviceName, String deviceType) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType, deviceName);
    }

    public void delete(String deviceName, String deviceType, String from) {
        RattletrapLettuceClient.getInstance().hdel(KEY + from + ":" + deviceType, deviceName);
    }

    public List getList() {
        // Reads the hash named exactly KEY, not the typed hashes under it.
        return RattletrapLettuceClient.getInstance().hGetList(KEY);
    }

    /**
     * Scans every KEY* hash and drops records older than timeout seconds. For example, with
     * timeout 60, a record whose time is 90 s old is removed and one 30 s old stays. The field
     * deleted is the record's own deviceName, which matches the hash field for records written by
     * update.
     */
    public void clearAlarm() {
        Set keys = keys();
        for (Object key : keys) {
            String table = (String) key;
            List list = getList(table);
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            for (Object item : list) {
                JSONObject alarm = JSON.parseObject(JSON.toJSONString(item));
                LocalDateTime now = LocalDateTime.now();
                // Each stored record needs a numeric time in milliseconds for this comparison.
                Duration duration = Duration.between(DateUtil.localDateTime(alarm.getLong("time")), now);
                if (duration.toSeconds() > timeout) {
                    RattletrapLettuceClient.getInstance().hdel(table, alarm.getString("deviceName"));
                    LogUtil.trace(alarm.getString("deviceName"), "[DEVICE_ALARM][CLEAR]: deviceName={} {}",
                            alarm.getString("deviceName"), alarm);
                }
            }
        }
    }

    private List getList(String key) {
        return RattletrapLettuceClient.getInstance().hGetList(key);
    }

    public static Set keys() {
        // Static, so getAlarmMap can use it without an instance.
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    public void deleteAll() {
        // Deletes, in one batch call, every key matching this pattern built from KEY.
        String keyPrefix = KEY + "*"+"*";
        Set<String> keys = RattletrapLettuceClient.getInstance().keys(keyPrefix);
        // 批量删除
        RattletrapLettuceClient.getInstance().batchDelete(keys);
    }

    /**
     * 创建设备告警
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @param alarmCode 告警码
     * @param taskId 任务ID
     * @param activity 任务活动
     * @param extra 附加信息
     * @return 告警信息
     */
    public JSONObject createDeviceAlarm(String deviceName, String deviceType,
                                     String alarmCode, String taskId, String activity, String... extra) {
        // Builds args in a fixed order: taskId, then activity, then extras. For example, taskId
        // "7", activity null and extra "x" give ["taskId=7","x"].
        List<String> args = new ArrayList<>();
        if (null != taskId) {
            args.add("taskId=" + taskId);
        }
        if (null != activity) {
            args.add("activity=" + activity);
        }
        if (extra.length != 0) {
            args.addAll(Arrays.asList(extra));
        }
        return TuskAlarmUtil.createDeviceAlarm(deviceName, deviceType, alarmCode, args);
    }

    /**
     * 更新设备告警信息
     * @param from 不同的服务名称
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @param newDeviceAlarm 新的告警信息
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#from", key2 = "#deviceName", key3 = "#deviceType")
    public void updateDeviceAlarm(String from, String deviceName, String deviceType, JSONObject newDeviceAlarm) {
        // Merges by alarm_code: a new element replaces an old one with the same code, and other
        // old codes are kept. For example, old [A,B] plus new [B'] is stored as A and B'. The
        // array order follows HashMap iteration, not arrival. The lock annotation is keyed on the
        // same three values that select the record.
        Map<String, JSONObject> newDeviceAlarmMap = getDeviceAlarmMap(newDeviceAlarm);
        JSONObject oldDeviceAlarm = getOne(deviceName, deviceType, from);
        if (null == oldDeviceAlarm) {
            // First alarm for this device and source: stored as given, without merging.
            update(newDeviceAlarm, from);
            return;
        }

        Map<String, JSONObject> oldDeviceAlarmMap = getDeviceAlarmMap(oldDeviceAlarm);
        // putAll runs after the old map is built, so new elements win on equal codes.
        oldDeviceAlarmMap.putAll(newDeviceAlarmMap);
        // 将oldDeviceAlarmMap转换为 alarmArray
        JSONArray alarmArray = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : oldDeviceAlarmMap.entrySet()) {
            alarmArray.add(entry.getValue());
        }
        // 更新deviceAlarm
        oldDeviceAlarm.put("alarm_info", alarmArray);
        update(oldDeviceAlarm, from);
    }

    /**
     * 获取设备告警Map
     * @param deviceAlarm 设备告警
     * @return 设备告警Map
     */
    private Map<String, JSONObject> getDeviceAlarmMap(JSONObject deviceAlarm) {
        // alarm_info must be present. If two elements share a code, the later one wins.
        Map<String, JSONObject> deviceAlarmMap = new HashMap<>();
        // 以alarm_code为键收集alarm_info中的每条告警
        JSONArray alarmArray = (JSONArray) deviceAlarm.get("alarm_info");
        for (int i = 0; i < alarmArray.size(); i++) {
            String alarmCode = alarmArray.getJSONObject(i).getString("alarm_code");
            deviceAlarmMap.put(alarmCode, alarmArray.getJSONObject(i));
        }
        return deviceAlarmMap;
    }

    /**
     * 删除设备告警
     * @param from 不同的服务名称
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @param alarmCode 告警码
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#from", key2 = "#deviceName", key3 = "#deviceType")
    public void removeDeviceAlarm(String from, String deviceName, String deviceType, String alarmCode) {
        // Removes every element with the given code from the per-source record. The lock keys
        // match updateDeviceAlarm, so both use the same lock name for the same record.
        JSONObject oldDeviceAlarm = getOne(deviceName, deviceType, from);
        if (null == oldDeviceAlarm) {
            return;
        }

        // 移除 oldAlarmInfo 中的 alarmCode
        JSONArray oldAlarmArray = (JSONArray) oldDeviceAlarm.get("alarm_info");
        // Each element is round-tripped through JSON, because stored elements may not be
        // JSONObject instances.
        oldAlarmArray.removeIf(alarmInfo -> alarmCode.equals(JSON.parseObject(JSON.toJSONString(alarmInfo)).getString("alarm_code")));
        if (CollectionUtil.isEmpty(oldAlarmArray)) {
            // When the last code is removed, the whole record is deleted and no event is raised.
            // Otherwise the rewrite below raises one.
            delete(deviceName, deviceType, from);
            return;
        }
        oldDeviceAlarm.put("alarm_info", oldAlarmArray);
        update(oldDeviceAlarm, from);
    }

    public Map<String, JSONObject> getMapByDevice() {
        return null;
    }

    public Map<String, JSONObject> getMapByFrom(String... froms) {
        return null;
    }

    /**
     * Combines all KEY* hashes per device name. The first record seen becomes the base, and later
     * records only add their alarm_info elements to it. Duplicate codes are kept, and which record
     * is first depends on the key set's iteration order.
     */
    public Map<String, JSONObject> getMap() {
        Map<String, JSONObject> map = new HashMap<>();
        Set keys = keys();
        for (Object key : keys) {
            String table = (String) key;
            List list = getList(table);
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            for (Object item : list) {
                JSONObject newAlarm = JSON.parseObject(JSON.toJSONString(item));
                String deviceName = newAlarm.getString("deviceName");

                // 该设备尚无告警时直接放入
                if (!map.containsKey(deviceName)) {
                    map.put(deviceName, newAlarm);
                    continue;
                }

                // newAlarmInfo为空时无需合并
                JSONArray newAlarmInfo = newAlarm.getJSONArray("alarm_info");
                if (CollectionUtil.isEmpty(newAlarmInfo)) {
                    continue;
                }

                // 旧告警的alarm_info + 新告警的alarm_info
                JSONArray oldAlarmInfo = map.get(deviceName).getJSONArray("alarm_info");
                // Appends into the base record's array in place; the other fields of later records
                // are dropped.
                oldAlarmInfo.addAll(newAlarmInfo);
            }
        }
        return map;
    }

    public void putDeviceAlarmFromRattletrap(String deviceName, String deviceType, String alarmCode, String msg) {
        // The message becomes the single args entry. The alarm is then merged into the device's
        // "rattletrap" record by alarm code.
        JSONObject alarm = createDeviceAlarm(deviceName, deviceType, alarmCode, null, null, msg);
        updateDeviceAlarm("rattletrap", deviceName, deviceType, alarm);
    }
}
