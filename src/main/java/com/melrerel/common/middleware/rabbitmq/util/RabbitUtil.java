/*
 * Resolves the placeholder text in name templates into concrete MQTT topics, routing keys and
 * queue names. Each helper calls String.replace, which replaces every literal occurrence and
 * returns the template unchanged if the placeholder is absent. A null id makes String.replace
 * throw NullPointerException.
 */
package com.melrerel.common.middleware.rabbitmq.util;

import static com.melrerel.common.middleware.rabbitmq.constants.RabbitConstant.DEVICE_ID;
import static com.melrerel.common.middleware.rabbitmq.constants.RabbitConstant.SERVICE_ID;

public class RabbitUtil {
    public static class MqttTopic {
        public static String getTopic(String deviceId, String topic) {
            return topic.replace(DEVICE_ID, deviceId);
        }
    }


    public static class RoutingKey {
        //动态配置-机器人相关topic
        public static String getDevice(String deviceId, String routingKey) {
            return routingKey.replace(DEVICE_ID, deviceId);
        }

        //动态配置-姿态配置信息请求路由key
        public static String getDeviceActivity(String serviceId, String routingKey) {
            return routingKey.replace(SERVICE_ID, serviceId);
        }

    }

    public static class QueueName {
        //动态配置-姿态配置信息请求队列名称
        public static String getDeviceActivity(String serviceId, String queueName) {
            return queueName.replace(SERVICE_ID, serviceId);
        }
    }

}
