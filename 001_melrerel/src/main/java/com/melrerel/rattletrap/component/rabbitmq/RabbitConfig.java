package com.melrerel.rattletrap.component.rabbitmq;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class RabbitConfig {

    @Value("${spring.rabbitmq.ssl.key-store-type:PKCS12}")
    private String keyStoreType;

    @Value("${spring.rabbitmq.ssl.key-store:}")
    private String keyStorePath;

    @Value("${spring.rabbitmq.ssl.key-store-password:}")
    private String keyStorePassword;

    @Value("${spring.rabbitmq.ssl.key-store-algorithm:SunX509}")
    private String keyStoreAlgorithm;

    @Value("${spring.rabbitmq.ssl.trust-store-type:JKS}")
    private String trustStoreType;

    @Value("${spring.rabbitmq.ssl.trust-store:}")
    private String trustStorePath;

    @Value("${spring.rabbitmq.ssl.trust-store-password:}")
    private String trustStorePassword;

    @Value("${spring.rabbitmq.ssl.trust-store-algorithm:SunX509}")
    private String trustStoreAlgorithm;
}
