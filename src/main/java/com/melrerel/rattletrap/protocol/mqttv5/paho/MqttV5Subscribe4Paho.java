package com.melrerel.rattletrap.protocol.mqttv5.paho;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MqttV5Subscribe4Paho {

    private static final List<String> TOPICS = List.of("device/reg/req",
            "device/heartbeat/req",
            "device/alarm/req",
            "device/oam/req",
            "device/status/req",
            "device/cmd/rsp");
    /**
     * The key is the topic string. Calling createMqttClient again replaces earlier entries, and
     * the plain HashMap has no guard for concurrent writes.
     */
    public static final Map<String, TuskMqttV5Callback4Paho> TUSK_MQTT_V_5_CALLBACK_4_PAHO_MAP = new HashMap<>();

    @Autowired
    private MqttConfig mqttConfig;

    /**
     * Initialize the subscribe consumer client list
     */
    @PostConstruct
    public void init() {
        createMqttClient();
    }

    public void createMqttClient() {
        try {
            for (String topic : TOPICS) {
                // For example, "device/reg/req" gives the id
                // "rattletrap_mqtt5_paho_device/reg/req".
                String clientId = "rattletrap_mqtt5_paho_" + topic;
                MqttAsyncClient mqttClient = getMqttClient(clientId);
                TuskMqttV5Callback4Paho tuskMqttV5Callback4Paho = new TuskMqttV5Callback4Paho(mqttClient, topic, clientId);
                // The entry is stored before start, so it stays in the map even if start throws.
                TUSK_MQTT_V_5_CALLBACK_4_PAHO_MAP.put(topic, tuskMqttV5Callback4Paho);
                tuskMqttV5Callback4Paho.start();
            }
        } catch (Exception e) {
            LoggerUtil.logError("createMqttClient", e);
        }
    }

    public MqttAsyncClient getMqttClient(String clientId) throws MqttException {
        return new MqttAsyncClient("ssl://" + mqttConfig.getHost() + ":" + mqttConfig.getPort(), clientId);
    }
}
