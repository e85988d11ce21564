/*
 * Publishes string payloads through the MQTT 5 async client that Spring holds as
 * mqtt5Client4Rattletrap, without waiting for any result.
 */
package com.melrerel.rattletrap.protocol.mqttv5.hivemq;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.melrerel.rattletrap.common.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RattletrapMqttClientV5 {

    private static final Logger log = LoggerFactory.getLogger(RattletrapMqttClientV5.class);

    public void publish(String topic, String payLoad) {
        Mqtt5AsyncClient mqtt5Client = (Mqtt5AsyncClient) SpringContextUtil.getBean("mqtt5Client4Rattletrap", Mqtt5Client.class);
        // Sends with QoS 0, no retain and a message expiry of 1 second. The future from send() is
        // ignored, so publish failures never reach the caller.
        mqtt5Client.publishWith()
                .topic(topic)
                .payload(payLoad.getBytes())
                .messageExpiryInterval(1L)
                .qos(MqttQos.AT_MOST_ONCE)
                .retain(false)
                .send();
    }
}
