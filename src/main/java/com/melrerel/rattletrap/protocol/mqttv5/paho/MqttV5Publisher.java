package com.melrerel.rattletrap.protocol.mqttv5.paho;

import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;

import javax.annotation.PostConstruct;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MqttV5Publisher {
    private MqttAsyncClient mqttClient;
    private TuskMqttV5Callback4Paho tuskMqttV5Callback4Paho;
    public static final String CLIENT_ID = "publisher_client_v5";

    @Autowired
    private MqttConfig mqttConfig;

    /**
     * Initialize the publisher client
     */
    @PostConstruct
    public void init() {
        initMqttClient();
    }

    private void initMqttClient() {
        try {
            String clientId = CLIENT_ID + CodeUtil.generate15UUID();
            this.mqttClient = new MqttAsyncClient("ssl://" + mqttConfig.getHost() + ":" + mqttConfig.getPort(), clientId);
            // callback
            tuskMqttV5Callback4Paho = new TuskMqttV5Callback4Paho(mqttClient, null, clientId);
            tuskMqttV5Callback4Paho.start();
        } catch (Exception e) {
            LoggerUtil.logError("mqttV5PublisherClient", e);
        }
    }

    public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        // Any MqttException from the client goes straight to the caller.
        mqttClient.publish(topic, payload, qos, retained);
    }

    public MqttAsyncClient getMqttClient() {
        return mqttClient;
    }

    public void setMqttClient(MqttAsyncClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public TuskMqttV5Callback4Paho getTuskMqttV5Callback4Paho() {
        return tuskMqttV5Callback4Paho;
    }

    public void setTuskMqttV5Callback4Paho(TuskMqttV5Callback4Paho tuskMqttV5Callback4Paho) {
        this.tuskMqttV5Callback4Paho = tuskMqttV5Callback4Paho;
    }
}
