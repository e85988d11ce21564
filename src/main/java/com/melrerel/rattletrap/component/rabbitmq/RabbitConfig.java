package com.melrerel.rattletrap.component.rabbitmq;

import com.melrerel.rattletrap.core.FutureHelper;

import lombok.Data;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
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

    /**
     * Primary bean, so plain RabbitTemplate injections get this one. Broker acks and nacks go to
     * FutureHelper under the CorrelationData id. The callback fires only when publisher confirms
     * are enabled on the connection factory.
     */
    @Bean
    @Primary
    public RabbitTemplate rabbitTemplate(ConnectionFactory connectionFactory) {
        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        rabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
            // Sends made without CorrelationData have no id to match, so their confirms are
            // dropped.
            if (null != correlationData) {
                FutureHelper.update(correlationData.getId(), ack);
            }
        });
        return rabbitTemplate;
    }

    /**
     * A RabbitTemplate holds only one confirm callback. Sends through this bean never reach
     * FutureHelper.
     */
    @Bean
    public RabbitTemplate unconfirmedRabbitTemplate(ConnectionFactory connectionFactory) {
        return new RabbitTemplate(connectionFactory);
    }
}
