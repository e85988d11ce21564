package com.melrerel.rattletrap.component.rabbitmq.mqtt;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "mqtt")
public class MqttConfig {

    private String host;

    private String port;

    private String username;

    private String password;
}
