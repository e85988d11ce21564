/*
 * Exposes HTTP GET endpoints that take a Spring bean name, fetch that Mqtt5Client from the
 * application context, and then read its state, disconnect it, connect it with fixed session
 * restrictions, or subscribe it to a topic. The subscription callbacks decode each payload as
 * JSON, copy its "id" into "deviceName", and hand it to the shared device status listener on the
 * device-status thread pool. The connect, disconnect and subscribe calls are asynchronous and
 * never awaited, so each response reflects the moment the request is answered rather than the
 * outcome. The controller is not registered under the "test" profile.
 */
package com.melrerel.rattletrap.protocol.mqttv5.hivemq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.threadpool.ThreadPool4DeviceStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rattletrap/mqtt5")
@Profile("!test")
public class Mqtt5Controller {
    private static final Logger log = LoggerFactory.getLogger(Mqtt5Controller.class);

    /**
     * Shared by both subscription paths, and invoked from pool threads rather than from the MQTT
     * callback thread.
     */
    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    /**
     * Reports the named client's current connection state without changing it.
     */
    @GetMapping("/getClientState/{beanName}")
    public HttpResult getClientState(@PathVariable String beanName) {
        Mqtt5Client client = SpringContextUtil.getBean(beanName, Mqtt5Client.class);
        return HttpResult.success(client.getState());
    }

    @GetMapping("disconnect/{beanName}")
    public HttpResult disconnect(@PathVariable String beanName) {
        Mqtt5Client client = SpringContextUtil.getBean(beanName, Mqtt5Client.class);
        // The cast works for clients built with buildAsync, as the beans in MqttClientV5Config
        // are; any other Mqtt5Client implementation fails here with ClassCastException.
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient)client;
        // The returned future is ignored, so the state read next may not yet show the disconnect.
        mqtt5AsyncClient.disconnect();
        return HttpResult.success(mqtt5AsyncClient.getState());
    }

    @GetMapping("connect/{beanName}")
    public HttpResult connect(@PathVariable String beanName) {
        Mqtt5Client client = SpringContextUtil.getBean(beanName, Mqtt5Client.class);
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient)client;

        // Clean start discards any previous session. The client accepts at most 16 unacknowledged
        // incoming QoS 1/2 publishes and packets up to 2048 bytes. It sends at most 32 in flight
        // and packets up to 1024 bytes. Topic aliases are capped at 16 inbound and 8 outbound.
        mqtt5AsyncClient.connectWith()
            .cleanStart(true)
            .restrictions()
            .receiveMaximum(16)
            .sendMaximum(32)
            .maximumPacketSize(2048)
            .sendMaximumPacketSize(1024)
            .topicAliasMaximum(16)
            .sendTopicAliasMaximum(8)
            .requestProblemInformation(false)
            .requestResponseInformation(true)
            .applyRestrictions()
            .send();

        return HttpResult.success(mqtt5AsyncClient.getState());
    }

    /**
     * Connects with the same restrictions as connect and subscribes with QoS 0 only once the
     * CONNACK arrives; the chain keeps running after this method has already returned.
     */
    @GetMapping("connectAndSubscribe/{beanName}/{topic}")
    public HttpResult connectAndSubscribe(@PathVariable String beanName, @PathVariable String topic) {
        Mqtt5Client client = SpringContextUtil.getBean(beanName, Mqtt5Client.class);
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient)client;

        String subscribeTopic = "";
        // "status" is the only shorthand mapped to a full topic filter.
        if ("status".equals(topic)) {
            subscribeTopic = "device/status/req";
        }


        // Copied to a final local so the lambdas below can capture it.
        final String finalSubscribeTopic = subscribeTopic;
        // thenCompose makes the subscription depend on a successful connect; a failed connect
        // skips the subscribe and its exception surfaces in whenComplete.
        mqtt5AsyncClient.connectWith()
                .cleanStart(true)
                .restrictions()
                .receiveMaximum(16)
                .sendMaximum(32)
                .maximumPacketSize(2048)
                .sendMaximumPacketSize(1024)
                .topicAliasMaximum(16)
                .sendTopicAliasMaximum(8)
                .requestProblemInformation(false)
                .requestResponseInformation(true)
                .applyRestrictions()
                .send()
                .thenCompose(connAck -> mqtt5AsyncClient.subscribeWith()
                        .topicFilter(finalSubscribeTopic)
                        .qos(MqttQos.AT_MOST_ONCE)
                        .callback(publish -> {
                            // Decoded with the platform default charset.
                            String msg = new String(publish.getPayloadAsBytes());
                            log.debug("[MQTT][ACCEPT][DEVICE_STATUS]: message={}", msg);
                            // Parsing and status handling run on the pool, so the client's
                            // callback thread is released at once; exceptions are logged there and
                            // never reach the client.
                            ThreadPool4DeviceStatus.getInstance().add(() -> {
                                try {
                                    JSONObject reqJson = JSON.parseObject(msg);
                                    reqJson.put("deviceName", reqJson.getString("id"));
                                    deviceStatusReqListener.doStatus(reqJson, ProtocolTypeEnum.MQTT.getType());
                                } catch (Exception e) {
                                    LoggerUtil.logError("messageArrived", e);
                                }
                            });
                        })
                        .send()
                ).whenComplete((subAck, throwable) -> {
                    // Logs whichever failure ended the chain, either the connect or the subscribe.
                    if (throwable != null) {
                        String msg = String.format("topic=%s subscribe error", finalSubscribeTopic);
                        LoggerUtil.logError(msg, throwable);
                    } else {
                        log.info("topic={} subscribe success", finalSubscribeTopic);
                    }
                });

        return HttpResult.success(mqtt5AsyncClient.getState());
    }

    /**
     * Subscribes a client that is already connected; any topic other than "status" is used
     * verbatim as the filter.
     */
    @GetMapping("/subscribe/{beanName}/{topic}")
    public HttpResult subscribe(@PathVariable String beanName, @PathVariable String topic) {
        Mqtt5Client client = SpringContextUtil.getBean(beanName, Mqtt5Client.class);
        // Rejects any state other than CONNECTED, including connecting and reconnecting states.
        if (!MqttClientState.CONNECTED.equals(client.getState())) {
            return HttpResult.error("client not connected");
        }

        if (StringUtil.isEquals("status", topic)) {
            topic = "device/status/req";
        }

        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient)client;
        mqtt5AsyncClient.subscribeWith()
                .topicFilter(topic)
                .qos(MqttQos.AT_MOST_ONCE)
                .callback(publish -> {
                    String msg = new String(publish.getPayloadAsBytes());
                    log.debug("[MQTT][ACCEPT][DEVICE_STATUS]: message={}", msg);
                    ThreadPool4DeviceStatus.getInstance().add(() -> {
                        try {
                            JSONObject reqJson = JSON.parseObject(msg);
                            reqJson.put("deviceName", reqJson.getString("id"));
                            deviceStatusReqListener.doStatus(reqJson, ProtocolTypeEnum.MQTT.getType());
                        } catch (Exception e) {
                            LoggerUtil.logError("messageArrived", e);
                        }
                    });
                })
                .send();

        // Success only means the SUBSCRIBE was handed to the client; its SUBACK or failure is not
        // observed.
        return HttpResult.success();
    }

}
