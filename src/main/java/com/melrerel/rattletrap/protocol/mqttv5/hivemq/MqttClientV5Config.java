/*
 * Builds five asynchronous MQTT 5 client beans that share host, port, TLS key and trust managers,
 * and username/password from MqttConfig. Four are tied to one device topic each; one has a
 * generated identifier and no topic. Building does not connect, and after a lost connection each
 * client reconnects automatically with a delay growing from 1 to 60 seconds. On every successful
 * connection the connected listener looks up the client's own bean by topic and subscribes with
 * QoS 0, so subscriptions return after each reconnect. Registration, heartbeat and
 * command-response messages are handled inline and answered on a per-device topic; status messages
 * are queued to the device-status thread pool.
 */
package com.melrerel.rattletrap.protocol.mqttv5.hivemq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SSLUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;
import com.melrerel.rattletrap.device.listener.DeviceActivityRspListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.threadpool.ThreadPool4DeviceStatus;

import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqttClientV5Config {
    private static final Logger log = LoggerFactory.getLogger(MqttClientV5Config.class);
    /**
     * Source of the broker host, the port (as a string), the username and the password used by
     * every client.
     */
    @Autowired
    private MqttConfig mqttConfig;
    /**
     * The registration, heartbeat and status listeners are shared by all message callbacks built
     * in createMqtt5Client.
     */
    @Autowired
    private DeviceRegReqListener deviceRegReqListener;
    @Autowired
    private DeviceHbReqListener deviceHbReqListener;
    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    /**
     * 注册消息
     */
    @Bean
    public Mqtt5Client mqtt5Client4DeviceReg() {
        // The identifier embeds the topic, giving each fixed-topic client a distinct, stable
        // client id. The topic string must match a case in the connected listener's switch, or no
        // subscription is made.
        final String identifier = "rattletrap_mqtt5_device/reg/req";
        return createMqtt5Client(identifier, "device/reg/req");
    }

    /**
     * 心跳消息
     */
    @Bean
    public Mqtt5Client mqtt5Client4DeviceHb() {
        final String identifier = "rattletrap_mqtt5_device/heartbeat/req";
        return createMqtt5Client(identifier, "device/heartbeat/req");
    }

    /**
     * 指令响应消息
     */
    @Bean
    public Mqtt5Client mqtt5Client4DeviceCmdRsp() {
        final String identifier = "rattletrap_mqtt5_device/cmd/rsp";
        return createMqtt5Client(identifier, "device/cmd/rsp");
    }

    /**
     * Status messages arriving on this client are processed on the device-status thread pool
     * rather than inline.
     */
    @Bean
    public Mqtt5Client mqtt5Client4DeviceStatus() {
        final String identifier = "rattletrap_mqtt5_device/status/req";
        return createMqtt5Client(identifier, "device/status/req");
    }

    /**
     * 不订阅主题的通用客户端
     */
    @Bean
    public Mqtt5Client mqtt5Client4Rattletrap() {
        // A generated UUID suffix keeps this client id unique per start; with a null topic the
        // connected listener returns right after logging.
        final String identifier = "rattletrap_mqtt5_" + CodeUtil.generate32UUID();
        return createMqtt5Client(identifier, null);
    }

    @NotNull
    @SneakyThrows
    private Mqtt5Client createMqtt5Client(String identifier, final String topic) {
        // The connected listener is attached before the client exists, so it cannot capture the
        // built client and instead fetches its bean by name at connection time.
        return MqttClient.builder()
                .useMqttVersion5()
                .identifier(identifier)
                .serverHost(mqttConfig.getHost())
                .serverPort(Integer.parseInt(mqttConfig.getPort()))
                .sslConfig()
                .keyManagerFactory(SSLUtil.getKeyManagerFactory())
                .trustManagerFactory(SSLUtil.getTrustManagerFactory())
                .applySslConfig()
                .automaticReconnect()
                .initialDelay(1, TimeUnit.SECONDS)
                .maxDelay(60, TimeUnit.SECONDS)
                .applyAutomaticReconnect()
                .addConnectedListener(context -> {
                    log.info(identifier + " connected");
                    // Topic-less clients never subscribe.
                    if (StringUtil.isEmpty(topic)) return;

                    Mqtt5AsyncClient mqtt5AsyncClient = null;
                    // Each case must name the bean method that created a client with this same
                    // topic, so the subscription goes out on the connection that just came up.
                    switch (topic) {
                        case "device/reg/req" :
                            mqtt5AsyncClient = (Mqtt5AsyncClient)SpringContextUtil.getBean("mqtt5Client4DeviceReg", Mqtt5Client.class);
                            break;
                        case "device/heartbeat/req" :
                            mqtt5AsyncClient = (Mqtt5AsyncClient)SpringContextUtil.getBean("mqtt5Client4DeviceHb", Mqtt5Client.class);
                            break;
                        case "device/status/req" :
                            mqtt5AsyncClient = (Mqtt5AsyncClient)SpringContextUtil.getBean("mqtt5Client4DeviceStatus", Mqtt5Client.class);
                            break;
                        case "device/cmd/rsp" :
                            mqtt5AsyncClient = (Mqtt5AsyncClient)SpringContextUtil.getBean("mqtt5Client4DeviceCmdRsp", Mqtt5Client.class);
                            break;
                        default:
                            break;
                    }
                    // An unknown topic leaves the variable null and skips subscription.
                    if (null == mqtt5AsyncClient) return;

                    final Mqtt5AsyncClient finalMqtt5AsyncClient = mqtt5AsyncClient;
                    // QoS 0 gives at-most-once delivery, so a message lost in transit is not
                    // resent.
                    finalMqtt5AsyncClient.subscribeWith()
                        .topicFilter(topic)
                        .qos(MqttQos.AT_MOST_ONCE)
                        .callback(publish -> {
                            // The payload is decoded with the platform default charset. The switch
                            // on the captured topic picks the handler, so each client only ever
                            // takes one branch.
                            String msg = new String(publish.getPayloadAsBytes());
                            switch (topic) {
                                case "device/reg/req" :
                                    log.debug("[MQTT][ACCEPT][DEVICE_REG]: message={}", msg);
                                    try {
                                        JSONObject reqJson = JSON.parseObject(msg);
                                        // The device's "id" is copied into "deviceName", which
                                        // also selects the reply topic below.
                                        reqJson.put("deviceName", reqJson.getString("id"));
                                        // A null response means nothing is published back.
                                        JSONObject rspJson = (JSONObject) deviceRegReqListener.doReg(reqJson, ProtocolTypeEnum.MQTT.getType());
                                        if (null != rspJson) {
                                            String pushTopic = RabbitUtil.MqttTopic.getTopic(
                                                    reqJson.getString("deviceName"), "device/reg/deviceId/rsp");
                                            // The reply goes to a per-device topic built from the
                                            // device name and a response template. It is sent at
                                            // QoS 0, not retained, with a 1-second message expiry,
                                            // so the broker drops it if it is not delivered in
                                            // time; the send future is not awaited.
                                            finalMqtt5AsyncClient.publishWith()
                                                .topic(pushTopic)
                                                .payload(JSON.toJSONString(rspJson).getBytes())
                                                .messageExpiryInterval(1)
                                                .qos(MqttQos.AT_MOST_ONCE)
                                                .retain(false)
                                                 .send();

                                            LogUtil.trace(rspJson.getString("id"),
                                                    "[DEVICE_REG][RSP]: deviceName={} {}",
                                                    rspJson.get("id"), rspJson);
                                        }
                                    } catch (Exception e) {
                                        // Catching here keeps a malformed payload or a listener
                                        // failure from propagating into the client's callback.
                                        LoggerUtil.logError("messageArrived", e);
                                    }
                                    break;
                                case "device/heartbeat/req" :
                                    log.debug("[MQTT][ACCEPT][DEVICE_HB]: message={}", msg);
                                    try {
                                        JSONObject reqJson = JSON.parseObject(msg);
                                        reqJson.put("deviceName", reqJson.getString("id"));
                                        JSONObject rspJson = (JSONObject) deviceHbReqListener.doHb(reqJson);
                                        // This break leaves the topic switch, skipping the reply
                                        // when the heartbeat listener returns null.
                                        if (null == rspJson) break;

                                        String pushTopic = RabbitUtil.MqttTopic.getTopic(
                                                reqJson.getString("deviceName"), "device/heartbeat/deviceId/rsp");
                                        finalMqtt5AsyncClient.publishWith()
                                            .topic(pushTopic)
                                            .payload(JSON.toJSONString(rspJson).getBytes())
                                            .messageExpiryInterval(1)
                                            .qos(MqttQos.AT_MOST_ONCE)
                                            .retain(false)
                                            .send();

                                        LogUtil.trace(rspJson.getString("id"),
                                                "[DEVICE_HEARTBEAT][RSP]: deviceName={} {}",
                                                rspJson.get("id"), rspJson);
                                    } catch (Exception e) {
                                        LoggerUtil.logError("messageArrived", e);
                                    }
                                    break;
                                case "device/status/req" :
                                    log.debug("[MQTT][ACCEPT][DEVICE_STATUS]: message={}", msg);
                                    // Unlike the other topics, status work is queued to the pool,
                                    // so the callback returns before parsing; failures are logged
                                    // on the pool thread.
                                    ThreadPool4DeviceStatus.getInstance().add(() -> {
                                        try {
                                            JSONObject reqJson = JSON.parseObject(msg);
                                            reqJson.put("deviceName", reqJson.getString("id"));
                                            deviceStatusReqListener.doStatus(reqJson, ProtocolTypeEnum.MQTT.getType());
                                        } catch (Exception e) {
                                            LoggerUtil.logError("messageArrived", e);
                                        }
                                    });
                                    break;
                                case "device/cmd/rsp" :
                                    log.debug("[MQTT][ACCEPT][DEVICE_CMD][RSP]: message={}", msg);
                                    try {
                                        JSONObject reqJson = JSON.parseObject(msg);
                                        reqJson.put("deviceName", reqJson.getString("id"));
                                        // The activity listener is called statically, and its
                                        // result is always published back on the device's cmd/rsp
                                        // topic, with no null check before publishing.
                                        JSONObject rspJson = DeviceActivityRspListener.doActivityRsp(reqJson);

                                        String pushTopic = RabbitUtil.MqttTopic.getTopic(
                                                reqJson.getString("deviceName"), "device/cmd/rsp");
                                        finalMqtt5AsyncClient.publishWith()
                                            .topic(pushTopic)
                                            .payload(JSON.toJSONString(rspJson).getBytes())
                                            .messageExpiryInterval(1)
                                            .qos(MqttQos.AT_MOST_ONCE)
                                            .retain(false)
                                                .send();

                                        LogUtil.trace(rspJson.getString("id"), "[DEVICE_CMD][RSP]: deviceName={} {}",
                                                rspJson.get("id"), rspJson);
                                    } catch (Exception e) {
                                        LoggerUtil.logError("messageArrived", e);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        })
                        .send()
                        .whenComplete((subAck, throwable) -> {
                            // Reports the outcome of this subscription; it runs again after every
                            // reconnect, because the whole connected listener does.
                            if (throwable != null) {
                                String msg = String.format("topic=%s subscribe error", topic);
                                LoggerUtil.logError(msg, throwable);
                            } else {
                                log.info("topic={} subscribe success", topic);
                            }
                        });
                })
                .addDisconnectedListener(context -> {
                    // Only logs; automatic reconnect handles recovery, after which the connected
                    // listener subscribes again.
                    log.info(identifier + " disconnected");
                })
                .simpleAuth()
                .username(mqttConfig.getUsername())
                .password(mqttConfig.getPassword().getBytes())
                .applySimpleAuth()
                .buildAsync();
    }

}
