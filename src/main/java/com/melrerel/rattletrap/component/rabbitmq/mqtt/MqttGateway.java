package com.melrerel.rattletrap.component.rabbitmq.mqtt;

import org.springframework.integration.annotation.MessagingGateway;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

/**
 输出消息会进入 mqttOutboundChannel 通道，由这个接口负责发送，
 这个接口上面使用了@MessagingGateway,代表这是个消息网关。接口的方法是消息处理的接口，参数中的@Header代表消息头。
 **/
@Component
@MessagingGateway(defaultRequestChannel = "mqttOutboundChannel")
public interface MqttGateway {

    /**
     * 发送信息到默认主题
     *
     * @param data 消息主体
     */
    void sendToMqtt(String data);

    /**
     * 发送信息到指定主题
     *
     * @param topic   主题
     * @param payload 消息主体
     */
    void sendToMqtt(@Header("mqtt_topic") String topic, String payload);

    /**
     * 发送信息到指定主题 设置qos
     *
     * @param topic    主题
     * @param qos      对消息处理的几种机制。
     *                 0 表示的是订阅者没收到消息不会再次发送，消息会丢失。
     *                 1 表示的是会尝试重试，一直到接收到消息，但这种情况可能导致订阅者收到多次重复消息。
     *                 2 多了一次去重的动作，确保订阅者收到的消息有一次。
     * @param payload  消息主体
     */
    void sendToMqtt(@Header("mqtt_topic") String topic, @Header("mqtt_qos") int qos, String payload);
}
