/*
 * Bridges an MQTT subscription to device-handling Spring beans. run registers this object as the
 * client's callback and subscribes to one topic, after which the client hands each incoming
 * message to messageArrived. messageArrived parses the JSON payload and routes it by topic to a
 * device listener. For registration, heartbeat and command-result messages, it publishes the
 * listener's reply to a per-device topic through MqttGateway. A lost connection raises platform
 * alarm LS0011 and blocks in a retry loop that swaps in a fresh client. Any later message whose
 * handling completes without an exception clears that alarm.
 */
package com.melrerel.rattletrap.protocol.mqttv3;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttGateway;
import com.melrerel.rattletrap.device.listener.DeviceActivityRspListener;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class TuskMqttCallback extends Thread implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(TuskMqttCallback.class);

    /**
     * Replaced by reconnect after a connection loss, so the client in use can change over this
     * object's life.
     */
    private MqttClient mqttClient;
    private String topic;
    /**
     * Used only to ask MqttSubscribe for a replacement client during reconnect.
     */
    private String clientId;

    public TuskMqttCallback(MqttClient mqttClient, String topic, String clientId) {
        this.mqttClient = mqttClient;
        this.topic = topic;
        this.clientId = clientId;
    }

    @Override
    public void run() {
        // Uses the client's own id rather than the clientId field.
        this.setName(mqttClient.getClientId());

        try {
            // The callback is registered before subscribing so that messages arriving as soon as
            // the subscription takes effect reach messageArrived. A failure here is only logged,
            // and the thread ends without a subscription.
            mqttClient.setCallback(this);
            mqttClient.subscribe(topic, 0);
        } catch (MqttException e) {
            LoggerUtil.logError("run", e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        /**
         * 服务告警
         */
        Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).putTuskServiceAlarm(null, null,
                PlatformAlarmEnum.LS0011.getCode());

        log.error("[MQTT][CONNECTION_LOST]:");

        try {
            // Close and reconnect share one try block, so an MqttException from close skips
            // reconnect entirely.
            mqttClient.close();
            reconnect();
        } catch (MqttException e) {
            LoggerUtil.logError("connectionLost", e);
        }
    }

    private void reconnect() {
        // Blocks the thread that reported the loss until a client reports connected. Each pass
        // waits 2 seconds first, so the first attempt comes 2 seconds after the loss.
        while (!mqttClient.isConnected()) {
            try {
                TimeUnit.SECONDS.sleep(2);
                log.warn("[MQTT][RECONNECT]:");

                // Any exception, including a failed subscribe, is logged and the loop tries again
                // 2 seconds later. If the new client is connected but subscribe throws, the loop
                // still ends because it checks only the connection. This subscribe passes no QoS,
                // unlike the explicit 0 in run.
                mqttClient = Objects.requireNonNull(SpringContextUtil.getBean(MqttSubscribe.class)).getMqttClient(clientId);
                mqttClient.setCallback(this);
                mqttClient.subscribe(topic);
            } catch (Exception e) {
                LoggerUtil.logError("reconnect", e);
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Decodes the payload with the platform default charset.
        String msg = new String(message.getPayload());
        log.trace("[MQTT][ACCEPT]: topic={} message={}", topic, msg);

        try {
            JSONObject reqJson = JSON.parseObject(msg);
            // Listeners and reply topics read the device name from deviceName, which is copied
            // here from the payload's id, so a payload without an id gives a null deviceName. A
            // payload that is not a JSON object throws, the exception is only logged, and the
            // alarm is not cleared.
            reqJson.put("deviceName", reqJson.getString("id"));

            // Any topic containing the status path, for example one with text before or after
            // device/status/req, is folded to that exact string so the switch matches it. Every
            // other topic must match a case exactly.
            if (topic.contains("device/status/req")) {
                topic = "device/status/req";
            }

            // Only registration, heartbeat and command results produce a reply, each sent at QoS 0
            // to a topic built from deviceName. A null result from the listener sends nothing.
            switch (topic) {
                case "device/reg/req":
                    JSONObject rspJson = (JSONObject) ((DeviceRegReqListener)
                            SpringContextUtil.getBean("deviceRegReqListener",
                                    DeviceRegReqListener.class)).doReg(reqJson, ProtocolTypeEnum.MQTT.getType());

                    if (null != rspJson) {
                        String rspTopic = RabbitUtil.MqttTopic.getTopic(reqJson.getString("deviceName"),
                                "device/reg/deviceId/rsp");

                        SpringContextUtil.getBean("mqttGateway", MqttGateway.class)
                                .sendToMqtt(rspTopic, 0, JSON.toJSONString(rspJson));

                        LogUtil.trace(rspJson.getString("id"), "[DEVICE_REG][RSP]: deviceName={} {}",
                                rspJson.get("id"), rspJson);
                    }
                    break;

                case "device/heartbeat/req":
                    rspJson = (JSONObject) SpringContextUtil.getBean("deviceHbReqListener", DeviceHbReqListener.class)
                            .doHb(reqJson);

                    if (null == rspJson) {
                        break;
                    }

                    String rspTopic = RabbitUtil.MqttTopic.getTopic(reqJson.getString("deviceName"),
                            "device/heartbeat/deviceId/rsp");

                    SpringContextUtil.getBean("mqttGateway", MqttGateway.class)
                            .sendToMqtt(rspTopic, 0, JSON.toJSONString(rspJson));

                    LogUtil.trace(rspJson.getString("id"), "[DEVICE_HEARTBEAT][RSP]: deviceName={} {}",
                            rspJson.get("id"), rspJson);
                    break;

                case "device/alarm/req":
                    SpringContextUtil.getBean("deviceAlarmReqListener", DeviceAlarmReqListener.class).doAlarm(reqJson);
                    break;

                case "device/oam/req":
                    SpringContextUtil.getBean("deviceOamReqListener", DeviceOamReqListener.class).doOam(reqJson);
                    break;

                case "device/status/req":
                    SpringContextUtil.getBean("deviceStatusReqListener", DeviceStatusReqListener.class)
                            .doStatus(reqJson, ProtocolTypeEnum.MQTT.getType());
                    break;

                case "device/cmd/rsp":
                    // Called statically, unlike the other listeners, which are fetched from the
                    // Spring context. rspJson and rspTopic are declared in earlier cases and
                    // reused here, because all cases share one scope.
                    rspJson = DeviceActivityRspListener.doActivityRsp(reqJson);

                    //将命令结果消息回复给设备
                    if (null != rspJson) {
                        String deviceName = reqJson.getString("id");
                        rspTopic = RabbitUtil.MqttTopic.getTopic(deviceName,
                                "device/deviceId/cmd");
                        SpringContextUtil.getBean("mqttGateway", MqttGateway.class)
                                .sendToMqtt(rspTopic, 0, JSON.toJSONString(rspJson));

                        LogUtil.debug(deviceName, "[DEVICE_CMD_RSP][REPLY]: deviceName={} {}",
                                deviceName, rspJson);
                    }
                    break;

                // Unmatched topics are ignored but still reach the alarm deletion below.
                default:
                    break;
            }

            /**
             * 删除服务告警
             */
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class))
                    .delete(PlatformAlarmEnum.LS0011.getCode());
        } catch (Exception e) {
            LoggerUtil.logError("messageArrived", e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        try {
            MqttMessage mqttMessage = token.getMessage();
            // Logs the payload as a list of byte values rather than decoded text. getMessage can
            // throw MqttException, which is only logged.
            log.info("[MQTT][DELIVERY]: message={}", Arrays.toString(mqttMessage.getPayload()));
        } catch (MqttException e) {
            LoggerUtil.logError("deliveryComplete", e);
        }
    }
}
