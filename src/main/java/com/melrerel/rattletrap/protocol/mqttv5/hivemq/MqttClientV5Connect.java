package com.melrerel.rattletrap.protocol.mqttv5.hivemq;

import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Spring bean that is also a CommandLineRunner, so Spring calls run once after the context starts.
 * The methods here send MQTT 5 CONNECT packets through HiveMQ async clients, all with the same
 * settings.
 */
@Component
public class MqttClientV5Connect implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(MqttClientV5Connect.class);

    @Override
    public void run(String... args) throws Exception {
    }

    /**
     * Looks up the shared client bean "mqtt5Client4Rattletrap" and connects it. The call returns
     * before the CONNACK arrives, so the result is only seen in whenComplete.
     */
    private void mqttClientConnect() {
        // The bean must have been built as an async client. A blocking or reactive client bean
        // would make this cast throw ClassCastException.
        Mqtt5AsyncClient mqtt5Client4Rattletrap = (Mqtt5AsyncClient) SpringContextUtil.getBean("mqtt5Client4Rattletrap", Mqtt5Client.class);
        // cleanStart(true) drops any session the broker kept for this client id, including
        // subscriptions and queued messages. The client accepts up to 2048-byte packets but caps
        // its own at 1024 bytes. It allows the broker 16 topic aliases and uses at most 8 itself.
        mqtt5Client4Rattletrap.connectWith()
                .keepAlive(2) //It represents the keepAlive interval for 2s, which means that the client will send a PINGREQ packet to the server if no data is sent within 2 seconds.
                .cleanStart(true)
                .restrictions()
                .receiveMaximum(16) // It Represents the maximum number of QoS 1 and 2 publications that the client is willing to process concurrently
                .sendMaximum(32) // Represents the maximum number of QoS 1 and 2 publications that the client will concurrently send.
                .maximumPacketSize(2048) // Represents the maximum packet size, in this case, 2KB, that the client is willing to accept.
                .sendMaximumPacketSize(1024)
                .topicAliasMaximum(16)
                .sendTopicAliasMaximum(8)
                .requestProblemInformation(false)// If set to false, the broker must not send Reason String or User Property on any packet
                .requestResponseInformation(true) //In this way, the client requests the server to send back the response information
                .applyRestrictions()//Applies the configured Non Default Restrictions to this CONNECT packet (and returns the parent builder).
                .send()//It will send the CONNECT packet based on the builder configuration
                .whenComplete((connAck, throwable) -> {
                    // A failed connection attempt or a rejecting CONNACK ends up here. It is only
                    // logged and nothing is retried.
                    if (throwable != null) {
                        LoggerUtil.logError("mqtt5Client4Rattletrap", throwable);
                    } else {
                        log.info("mqtt5Client4Rattletrap connect success");
                    }
                });
    }


    /**
     * Sends a CONNECT with the same settings as mqttClientConnect; no SUBSCRIBE is sent here. The
     * argument must be a Mqtt5AsyncClient or the cast throws. The CONNACK future is not kept, so
     * the caller never sees a failure.
     */
    public void subscribeTopic4DeviceReg(Mqtt5Client mqtt5Client) {
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient) mqtt5Client;
        mqtt5AsyncClient.connectWith()
                .keepAlive(2) //It represents the keepAlive interval for 2s, which means that the client will send a PINGREQ packet to the server if no data is sent within 2 seconds.
                .cleanStart(true)
                .restrictions()
                .receiveMaximum(16) // It Represents the maximum number of QoS 1 and 2 publications that the client is willing to process concurrently
                .sendMaximum(32) // Represents the maximum number of QoS 1 and 2 publications that the client will concurrently send.
                .maximumPacketSize(2048) // Represents the maximum packet size, in this case, 2KB, that the client is willing to accept.
                .sendMaximumPacketSize(1024)
                .topicAliasMaximum(16)
                .sendTopicAliasMaximum(8)
                .requestProblemInformation(false)// If set to false, the broker must not send Reason String or User Property on any packet
                .requestResponseInformation(true) //In this way, the client requests the server to send back the response information
                .applyRestrictions()//Applies the configured Non Default Restrictions to this CONNECT packet (and returns the parent builder).
                .send();//It will send the CONNECT packet based on the builder configuration
    }

    /**
     * Same CONNECT as subscribeTopic4DeviceReg, with the same cast precondition and the future not
     * kept.
     */
    public void subscribeTopic4DeviceHb(Mqtt5Client mqtt5Client) {
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient) mqtt5Client;
        mqtt5AsyncClient.connectWith()
                .keepAlive(2) //It represents the keepAlive interval for 2s, which means that the client will send a PINGREQ packet to the server if no data is sent within 2 seconds.
                .cleanStart(true)
                .restrictions()
                .receiveMaximum(16) // It Represents the maximum number of QoS 1 and 2 publications that the client is willing to process concurrently
                .sendMaximum(32) // Represents the maximum number of QoS 1 and 2 publications that the client will concurrently send.
                .maximumPacketSize(2048) // Represents the maximum packet size, in this case, 2KB, that the client is willing to accept.
                .sendMaximumPacketSize(1024)
                .topicAliasMaximum(16)
                .sendTopicAliasMaximum(8)
                .requestProblemInformation(false)// If set to false, the broker must not send Reason String or User Property on any packet
                .requestResponseInformation(true) //In this way, the client requests the server to send back the response information
                .applyRestrictions()//Applies the configured Non Default Restrictions to this CONNECT packet (and returns the parent builder).
                .send();//It will send the CONNECT packet based on the builder configuration
    }

    /**
     * Same CONNECT as subscribeTopic4DeviceReg, with the same cast precondition and the future not
     * kept.
     */
    public void subscribeTopic4DeviceCmdRsp(Mqtt5Client mqtt5Client) {
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient) mqtt5Client;
        mqtt5AsyncClient.connectWith()
                .keepAlive(2) //It represents the keepAlive interval for 2s, which means that the client will send a PINGREQ packet to the server if no data is sent within 2 seconds.
                .cleanStart(true)
                .restrictions()
                .receiveMaximum(16) // It Represents the maximum number of QoS 1 and 2 publications that the client is willing to process concurrently
                .sendMaximum(32) // Represents the maximum number of QoS 1 and 2 publications that the client will concurrently send.
                .maximumPacketSize(2048) // Represents the maximum packet size, in this case, 2KB, that the client is willing to accept.
                .sendMaximumPacketSize(1024)
                .topicAliasMaximum(16)
                .sendTopicAliasMaximum(8)
                .requestProblemInformation(false)// If set to false, the broker must not send Reason String or User Property on any packet
                .requestResponseInformation(true) //In this way, the client requests the server to send back the response information
                .applyRestrictions()//Applies the configured Non Default Restrictions to this CONNECT packet (and returns the parent builder).
                .send();//It will send the CONNECT packet based on the builder configuration
    }

    /**
     * Same CONNECT as subscribeTopic4DeviceReg, with the same cast precondition and the future not
     * kept.
     */
    public void subscribeTopic4DeviceStatus(Mqtt5Client mqtt5Client) {
        Mqtt5AsyncClient mqtt5AsyncClient = (Mqtt5AsyncClient) mqtt5Client;
        mqtt5AsyncClient.connectWith()
                .keepAlive(2) //It represents the keepAlive interval for 2s, which means that the client will send a PINGREQ packet to the server if no data is sent within 2 seconds.
                .cleanStart(true)
                .restrictions()
                .receiveMaximum(16) // It Represents the maximum number of QoS 1 and 2 publications that the client is willing to process concurrently
                .sendMaximum(32) // Represents the maximum number of QoS 1 and 2 publications that the client will concurrently send.
                .maximumPacketSize(2048) // Represents the maximum packet size, in this case, 2KB, that the client is willing to accept.
                .sendMaximumPacketSize(1024)
                .topicAliasMaximum(16)
                .sendTopicAliasMaximum(8)
                .requestProblemInformation(false)// If set to false, the broker must not send Reason String or User Property on any packet
                .requestResponseInformation(true) //In this way, the client requests the server to send back the response information
                .applyRestrictions()//Applies the configured Non Default Restrictions to this CONNECT packet (and returns the parent builder).
                .send();//It will send the CONNECT packet based on the builder configuration
    }
}
