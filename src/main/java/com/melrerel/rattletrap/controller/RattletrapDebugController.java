/*
 * Exposes HTTP debugging endpoints under /rattletrap/debug, registered whenever the test profile
 * is not active. Most endpoints log their input, delegate to RattletrapDebugService and wrap the
 * result in HttpResult. Two endpoints publish directly: an AMQP request-reply round trip checked
 * by correlation id, and an MQTT publish with a fallback topic. The device lookup merges the
 * latest registration, heartbeat, status and executing-activity records found across all known
 * device types. The activity debug endpoint validates the request per protocol first, then runs
 * the service inside a thread-local map that its finally block clears.
 */
package com.melrerel.rattletrap.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.rabbitmq.helper.RabbitHelper;
import com.melrerel.common.task.enums.DataFlowDirectionEnum;
import com.melrerel.common.task.enums.MsgFormatEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.ThreadLocalUtil;
import com.melrerel.rattletrap.common.ValidUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttGateway;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.JsonParamContext;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.debug.DebugDeviceVo;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.runner.ProtocolRunner;
import com.melrerel.rattletrap.service.RattletrapDebugService;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/rattletrap/debug")
@Profile("!test")
public class RattletrapDebugController {

    @Autowired
    private RattletrapDebugService rattletrapDebugService;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private MqttGateway mqttGateway;

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;

    @Autowired
    private ProtocolRunner protocolRunner;

    @PostMapping("/jsonParse")
    public HttpResult jsonParse(@RequestBody JsonParamContext jsonParamContext) {
        log.info("[JSON_PARSE]: {}", jsonParamContext);

        Object object = rattletrapDebugService.jsonParse(jsonParamContext);

        return HttpResult.success(object);
    }

    @PostMapping("/complete")
    public HttpResult complete(@RequestBody JsonParamContext jsonParamContext) throws Exception {
        log.info("[COMPLETE]: {}", jsonParamContext);

        boolean res = rattletrapDebugService.complete(jsonParamContext);

        return HttpResult.success(res);
    }

    @PostMapping("/amqt/sendMsg")
    public HttpResult sendMsg2Amqt(@RequestBody String msg) throws Exception {
        log.info("[MQTT_SEND_MSG]: {}", msg);

        // Parsing and then re-serializing makes non-JSON input fail here, before any message is
        // built or sent, and the message carries fastjson's own rendering of the body.
        JSONObject jsonObject = JSONObject.parseObject(msg);
        String jsonStr = JSON.toJSONString(jsonObject);
        // The same id goes into the message builder and the CorrelationData, so the reply can be
        // matched to this request below.
        String msgId = CodeUtil.generate32UUID();
        // 构建消息
        Message request = RabbitHelper.getMessage(jsonStr, msgId);
        CorrelationData data = new CorrelationData(msgId);


        // RabbitTemplate.sendAndReceive blocks until a reply arrives or the template's reply
        // timeout passes, and returns null on timeout.
        Message response = rabbitTemplate.sendAndReceive("device.rsp.topic", "device.activity.serviceId.rsp", request, data);

        if (response == null) {
            throw new Exception("sendMsg error");
        }

        // A reply is accepted only if it echoes this request's id. A mismatched reply gets the
        // same generic error as a timeout, so the two cases cannot be told apart from the
        // response.
        String correlationId = response.getMessageProperties().getCorrelationId();
        if (!msgId.equals(correlationId)) {
            throw new Exception("sendMsg error");
        }

        return HttpResult.success();
    }

    @PostMapping("/mqtt/sendMsg")
    public HttpResult sendMsg2Mqtt(@RequestParam(required = false) String topic, @RequestBody String msg) {

        // Both a missing parameter and an empty string fall back to the built-in default topic.
        if (StringUtil.isEmpty(topic)) {
            topic = "topic/1000/rattletrap";
        }

        mqttGateway.sendToMqtt(topic, 2, msg);

        log.info("[MQTT][SEND]: topic={} message={}", topic, msg);

        return HttpResult.success();
    }

    @PostMapping("/mqtt/subscribeTopic")
    public HttpResult subscribeTopic(@RequestParam String topic) {
        return HttpResult.success();
    }

    @GetMapping("/device/{deviceName}")
    public HttpResult device(@PathVariable String deviceName) {
        // All four keys are set to null first, so the response always lists every slot, and any
        // slot with no record found stays null.
        JSONObject res = new JSONObject();
        res.put("deviceReg", null);
        res.put("deviceHb", null);
        res.put("deviceStatus", null);
        res.put("deviceActivity", null);

        // Each device type is tried in the map's iteration order. A slot is filled only the first
        // time a matching record with a time is found, so later types never overwrite it. If
        // several types match, the first one reached wins.
        for (Map.Entry<String, Integer> entry : DeviceTypeEnum.DEVICE_TYPE_MAP.entrySet()) {
            String deviceType = entry.getKey();

            if (null == res.get("deviceReg")) {
                // Round-tripping the listener's record through a JSON string yields a mutable
                // JSONObject whose time can be replaced. The null check covers a missing record,
                // and a record without a time key is skipped, so a later type may still fill the
                // slot.
                JSONObject deviceReg = JSON.parseObject(JSON.toJSONString(deviceRegReqListener.getOne(deviceName, deviceType)));
                if (null != deviceReg && deviceReg.containsKey("time")) {
                    // The stored epoch-millisecond value is replaced in place by a string in
                    // DateUtil.DATE_TIME_FORMAT, so the response shows readable times.
                    long time = deviceReg.getLong("time");
                    deviceReg.put("time", DateUtil.format(new Date(time), DateUtil.DATE_TIME_FORMAT));
                    res.put("deviceReg", deviceReg);
                }
            }

            if (null == res.get("deviceHb")) {
                // Heartbeat and status are read through static getOne methods, unlike
                // registration, which uses the injected listener. The same time formatting rule
                // applies.
                JSONObject deviceHb = JSON.parseObject(JSON.toJSONString(DeviceHbReqListener.getOne(deviceName, deviceType)));
                if (null != deviceHb && deviceHb.containsKey("time")) {
                    long time = deviceHb.getLong("time");
                    deviceHb.put("time", DateUtil.format(new Date(time), DateUtil.DATE_TIME_FORMAT));
                    res.put("deviceHb", deviceHb);
                }
            }
            if (null == res.get("deviceStatus")) {
                JSONObject deviceStatus = JSON.parseObject(JSON.toJSONString(DeviceStatusReqListener.getOne(deviceName, deviceType)));
                if (null != deviceStatus && deviceStatus.containsKey("time")) {
                    long time = deviceStatus.getLong("time");
                    deviceStatus.put("time", DateUtil.format(new Date(time), DateUtil.DATE_TIME_FORMAT));
                    res.put("deviceStatus", deviceStatus);
                }
            }
            if (null == res.get("deviceActivity")) {
                RattletrapDeviceActivity deviceActivity = ExecutingPaladinDeviceActivityHelper.getOneExecutingTriggeredByTusk(deviceName, deviceType);
                // The activity's time is checked on the typed object before conversion. The
                // converted copy then has its time overwritten with the formatted string.
                if (null != deviceActivity && null != deviceActivity.getTime()) {
                    JSONObject activity = JSON.parseObject(JSON.toJSONString(deviceActivity));
                    activity.put("time", DateUtil.format(new Date(deviceActivity.getTime()), DateUtil.DATE_TIME_FORMAT));
                    res.put("deviceActivity", activity);
                }
            }
        }

        return HttpResult.success(res);
    }

    @GetMapping("/debugDevice")
    public HttpResult debugDevice(@RequestParam String deviceType, @RequestParam String deviceName) throws Exception {
        List<DebugDeviceVo> debugDeviceVoList = rattletrapDebugService.debugDevice(deviceType, deviceName);
        return HttpResult.success(debugDeviceVoList);
    }

    @GetMapping("/cmdStep")
    public HttpResult cmdStep(@RequestParam String deviceType, @RequestParam String deviceName) throws Exception {
        LinkedList<Map<String, Map<String, Object>>> res = rattletrapDebugService.cmdStep(deviceType, deviceName);
        return HttpResult.success(res);
    }

    @PostMapping("/forwardSend")
    public HttpResult forwardSend(@RequestBody String request) throws Exception {
        log.info("forwardSend: request={}", request);

        rattletrapDebugService.forwardSend(request);

        return HttpResult.success();
    }

    @GetMapping("/forwardRecv/{deviceName}")
    public HttpResult forwardRecv(@PathVariable String deviceName) throws Exception {
        LogUtil.info(deviceName, "forwardRecv: deviceName={}", deviceName);

        JSONObject forwardRecv = rattletrapDebugService.forwardRecv(deviceName);

        return HttpResult.success(forwardRecv);
    }

    @PostMapping("/debugDeviceActivity")
    public HttpResult debugDeviceActivity(@RequestBody DebugActivityRequest debugActivityRequest) throws Exception {
        // Validation runs before the thread-local map is created, so a failed check leaves without
        // touching or clearing that map.
        checkDebugActivityRequest(debugActivityRequest);

        try {
            // The map must exist before the service call, because this method reads the msg and
            // device_info entries from it afterwards.
            ThreadLocalUtil.initializeMap();
            rattletrapDebugService.debugDeviceActivity(debugActivityRequest);
            Map<String, String> map = ThreadLocalUtil.get();
            // On success the message joins msg and device_info with a space. A missing key shows
            // up as the text null. Both keys are removed, so only the remaining entries are
            // returned as data.
            String msg = map.get("msg") + " " + map.get("device_info");
            map.remove("device_info");
            map.remove("msg");
            return HttpResult.success(msg, map);
        } catch (Exception e) {
            Map<String, String> map = ThreadLocalUtil.get();
            // On failure the exception message takes msg's place. Only device_info is removed, so
            // any msg entry stays in the returned data.
            String msg = e.getMessage() + " " + map.get("device_info");
            map.remove("device_info");
            return HttpResult.error(msg, map);
        } finally {
            // Clearing in finally keeps entries from leaking into a later request handled on the
            // same pooled thread.
            ThreadLocalUtil.clear();
        }
    }

    /**
     * Checks run in order, and each carries a user-facing message with an example value. It first
     * validates the activity's name, type, protocol and data flow, then the device configuration's
     * basic fields, then protocol-specific fields of the configuration.
     */
    private void checkDebugActivityRequest(DebugActivityRequest debugActivityRequest) {
        RattletrapDeviceActivity deviceActivity = debugActivityRequest.getDeviceActivity();
        DeviceConfig deviceConfig = debugActivityRequest.getDeviceConfig();

        Assert.notEmpty(deviceActivity.getDeviceName(), "请输入设备名称, 如: 设备名称: TSJ");
        Assert.notEmpty(deviceActivity.getDeviceType(), "请选择设备类型, 如: 设备类型: GENERAL-MACHINE");
        Assert.notEmpty(deviceActivity.getProtocol(), "请选择通信协议, 如: 通信协议: HTTP");
        // Keeping the constant on the left means a null data flow fails the check instead of
        // throwing a NullPointerException.
        Assert.isTrue(DataFlowDirectionEnum.TUSK_TO_THIRD.getDirection().equals(deviceActivity.getDataFlow()), "只支持数据流向为TUSK_TO_THIRD的设备活动调试");
        // http写url，其他先写协议
        if (deviceActivity.getProtocol().equals(ProtocolTypeEnum.HTTP.getType())) {
            Assert.isTrue(ValidUtil.isValidUrl(deviceActivity.getUrl()), "请输入有效的url, 如: http://192.168.88.112:80/Home/apply");
        } else {
            Assert.isTrue(StringUtil.equals(deviceActivity.getProtocol(), deviceConfig.getProtocol()), "设备活动协议与设备配置协议不一致，无法调试");
        }
        Assert.notEmpty(deviceActivity.getRequest(), "请输入请求, 如: {\"name\":\"test\"}");
        Assert.notEmpty(deviceActivity.getResponse(), "请输入回复, 如: {\"name\":\"=='test'\"}");
        Assert.notEmpty(deviceConfig.getDeviceName(), "请输入设备名称, 如: 设备名称: TSJ");
        Assert.notEmpty(deviceConfig.getDeviceId(), "请输入设备编号, 如: 设备编号: 1003");
        Assert.notEmpty(deviceConfig.getType(), "请选择设备类型, 如: 设备类型: GENERAL-MACHINE");
        Assert.notEmpty(deviceConfig.getProtocol(), "请选择通信协议, 如: 通信协议: HTTP");
        // UDP, TCP and IO configurations need a status parse and a port resource.
        if (List.of(ProtocolTypeEnum.UDP.getType(), ProtocolTypeEnum.TCP.getType(), ProtocolTypeEnum.IO.getType()).contains(deviceConfig.getProtocol())) {
            Assert.notEmpty(deviceConfig.getStatusParse(), "请输入状态解析, 如: { {\n" +
                    "  \"status\": {\n" +
                    "    \"key1\": \"registers[0]\",\n" +
                    "    \"key2\": \"registers[1]\",\n" +
                    "    \"key3\": \"registers[2]\"\n" +
                    "  }\n" +
                    "} }");
            Assert.notNull(deviceConfig.getPortResource(), "请选择设备端口, 如: 设备端口:9600");
        }
        // MODBUS_TCP, FINS_TCP and SIEMENS_S7 configurations need a valid IP and a port.
        // SIEMENS_S7 additionally needs a device model.
        if (List.of(ProtocolTypeEnum.MODBUS_TCP.getType(),
                ProtocolTypeEnum.FINS_TCP.getType(), ProtocolTypeEnum.SIEMENS_S7.getType()).contains(deviceConfig.getProtocol())) {
            Assert.isTrue(ValidUtil.isValidIP(deviceConfig.getIp()), "请输入有效的设备ip, 如: 设备ip:192.168.88.118");
            Assert.notNull(deviceConfig.getPort(), "请输入设备端口, 如: 设备端口:9600");
        }
        if (ProtocolTypeEnum.SIEMENS_S7.getType().equals(deviceConfig.getProtocol())) {
            Assert.notEmpty(deviceConfig.getDeviceModel(), "请选择设备型号, 如: 设备型号:s200");
        }
        // TCP framing fields depend on the message format. For example, TCP with DELIMITER, a
        // delimiter set and no max frame length fails on the max-frame-length check. A null or
        // unrecognised format adds no framing check.
        if (ProtocolTypeEnum.TCP.getType().equals(deviceConfig.getProtocol())) {
            String format = deviceConfig.getMsgFormat();
            if (MsgFormatEnum.FIXED_LENGTH.getFormat().equals(format)) {
                Assert.notNull(deviceConfig.getFixedLength(), "请输入帧长度, 如: 帧长度: 10");
            } else if (MsgFormatEnum.DELIMITER.getFormat().equals(format)) {
                Assert.notNull(deviceConfig.getDelimiter(), "请输入分隔符, 如: 分隔符: 0xFF");
                Assert.notNull(deviceConfig.getMaxFrameLength(), "请输入帧最大长度, 如: 帧最大长度: 12");
            } else if (MsgFormatEnum.LENGTH_FILED.getFormat().equals(format)) {
                Assert.notNull(deviceConfig.getMaxFrameLength(), "请输入帧最大长度, 如: 帧最大长度: 0xFF");
                Assert.notNull(deviceConfig.getLengthFieldLength(), "请输入表示内容长度的帧大小, 如: 表示内容长度的帧大小: 12");
            }
        }
    }
}
