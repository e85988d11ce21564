package com.melrerel.rattletrap.component.rabbitmq.mqtt;

import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.rabbitmq.helper.RabbitHelper;
import com.melrerel.rattletrap.common.SSLUtil;
import com.melrerel.rattletrap.protocol.mqttv3.MqttSubscribe;

import lombok.Data;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.mqtt.core.DefaultMqttPahoClientFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "mqtt")
public class MqttConfig {

    private String host;

    private String port;

    private String username;

    private String password;

    /**
     * The bean name must stay "mqttOutboundChannel", because the service activator below binds to
     * that channel by name.
     */
    @Bean
    public MessageChannel mqttOutboundChannel() {
        return RabbitHelper.getInstance().getDirectChannel();
    }

    @Bean
    @ServiceActivator(inputChannel = "mqttOutboundChannel")
    public MessageHandler mqttOutbound(MqttSubscribe mqttSubscribe) throws Exception {
        // the broker's one listener is TLS, as for the paho v5 clients
        MqttConnectOptions options = mqttSubscribe.mqttConnectOptions();
        options.setServerURIs(new String[] {"ssl://" + host + ":" + port});
        options.setSocketFactory(SSLUtil.getClientSslContext().getSocketFactory());
        DefaultMqttPahoClientFactory factory = new DefaultMqttPahoClientFactory();
        factory.setConnectionOptions(options);
        // The generated suffix gives each start a distinct client id. An MQTT broker drops an
        // existing connection when another client connects with the same id.
        return RabbitHelper.getInstance().getMqttOutbound("rattletrap_outbound_" + CodeUtil.generate15UUID(), factory);
    }
}
