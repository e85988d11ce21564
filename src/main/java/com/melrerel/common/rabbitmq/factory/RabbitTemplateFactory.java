/*
 * Builds RabbitMQ connection factories, RabbitTemplates and listener containers over SSL, reading
 * every connection setting from the Spring Environment. Each template gets its own
 * CachingConnectionFactory from createConnectionFactory and is stored by name in
 * rabbitTemplateMap, where getRabbitTemplate(name) finds it later. The no-argument
 * getRabbitTemplate creates the "DEF" template on first use and reuses it afterwards. Listener
 * containers always get a fresh confirm-enabled connection factory and use a template as their
 * message listener.
 */
package com.melrerel.common.rabbitmq.factory;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.extra.spring.SpringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.RabbitConnectionFactoryBean;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.core.env.Environment;

public class RabbitTemplateFactory {

    private final static Logger log = LoggerFactory.getLogger(RabbitTemplateFactory.class);

    /**
     * Key under which the no-argument getRabbitTemplate stores and looks up its template.
     */
    public static String DEFAULT_NAME = "DEF";

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static RabbitTemplateFactory handler = null;

    public static RabbitTemplateFactory getInstance(){
        if(null == handler){
            handler = new RabbitTemplateFactory();
        }
        return handler;
    }

    private Environment environment = null;
    /**
     * Templates keyed by the name given to createRedisTemplate; a later call with the same name
     * replaces the earlier entry.
     */
    private Map<String,RabbitTemplate> rabbitTemplateMap = new HashMap<>();

    public RabbitTemplateFactory(){
        // Fetched once here, so a Spring context must be available when the factory is
        // constructed.
        environment = SpringUtil.getBean(Environment.class);
    }

    public RabbitTemplate getRabbitTemplate() {
        // On the first call the map has no "DEF" entry, so a template with default settings is
        // built and registered, and later calls return that same template.
        RabbitTemplate rabbitTemplate = rabbitTemplateMap.get(DEFAULT_NAME);
        if(null == rabbitTemplate){
            rabbitTemplate = createRedisTemplate(DEFAULT_NAME);
        }
        return rabbitTemplate;
    }

    public RabbitTemplate getRabbitTemplate(String name) {
        // Returns null for a name never passed to createRedisTemplate.
        return rabbitTemplateMap.get(name);
    }

    public RabbitTemplate createRedisTemplate(String name) {
        return createRedisTemplate(name, false);
    }

    public RabbitTemplate createRedisTemplate(String name, boolean isConfirm) {
        // Defaults the reply timeout to 10000 ms.
        return createRedisTemplate(name, isConfirm, 10000L);
    }

    public RabbitTemplate createRedisTemplate(String name, boolean isConfirm, long replyTimeout) {
        // Passes no reply address, so the template keeps its default reply handling.
        return createRedisTemplate(name, isConfirm, replyTimeout, null);
    }

    public RabbitTemplate createRedisTemplate(String name, boolean isConfirm, long replyTimeout, String replyAddress) {
        // Every call opens a new connection factory, so templates never share connections.
        RabbitTemplate rabbitTemplate = new RabbitTemplate(createConnectionFactory(isConfirm));
        rabbitTemplate.setReplyTimeout(replyTimeout);
        // A blank or null address is ignored rather than set.
        if(StringUtil.isNotBlank(replyAddress)) {
            rabbitTemplate.setReplyAddress(replyAddress);
        }
        rabbitTemplateMap.put(name,rabbitTemplate);
        return rabbitTemplate;
    }

    public ConnectionFactory createConnectionFactory() {
        return createConnectionFactory(false);
    }

    public ConnectionFactory createConnectionFactory(boolean isConfirm) {
        RabbitConnectionFactoryBean factoryBean = new RabbitConnectionFactoryBean();
        // SSL is always on; each key-store and trust-store property below is required, and a
        // missing one makes requireNonNull throw a NullPointerException before any connection is
        // made.
        factoryBean.setUseSSL(true);
        factoryBean.setKeyStoreAlgorithm(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.key-store-algorithm")));
        factoryBean.setKeyStore(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.key-store")));
        factoryBean.setKeyStorePassphrase(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.key-store-password")));
        factoryBean.setKeyStoreType(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.key-store-type")));

        factoryBean.setTrustStoreAlgorithm(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.trust-store-algorithm")));
        factoryBean.setTrustStore(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.trust-store")));
        factoryBean.setTrustStorePassphrase(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.trust-store-password")));
        factoryBean.setTrustStoreType(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.ssl.trust-store-type")));
        // Must run before getObject so the bean builds its underlying client factory with the SSL
        // settings above.
        factoryBean.afterPropertiesSet();

        try {
            CachingConnectionFactory connectionFactory = new CachingConnectionFactory(Objects.requireNonNull(factoryBean.getObject()));
            connectionFactory.setHost(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.host")));
            // Falls back to port 5671 when unset; a non-numeric value fails in parseInt and is
            // rethrown as a RuntimeException by the catch below.
            connectionFactory.setPort(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.port", "5671"))));
            connectionFactory.setUsername(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.username")));
            connectionFactory.setPassword(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.password")));
            connectionFactory.setVirtualHost(Objects.requireNonNull(environment.getProperty("spring.rabbitmq.virtual-host", "/")));

            if(isConfirm) {
                // 发布返回
                connectionFactory.setPublisherConfirms(true);
                // 只有correlated属性得到支持  RabbitTemplate使用这个属性，它将调用发送消息CorrelationData
                connectionFactory.setPublisherConfirmType(CachingConnectionFactory.ConfirmType.CORRELATED);
                //开启Return机制
                connectionFactory.setPublisherReturns(true);
            }

            return connectionFactory;
        } catch (Exception e) {
            // Wraps checked failures from getObject and any other setup error so callers need not
            // declare them.
            throw new RuntimeException(e);
        }
    }

    public SimpleMessageListenerContainer getListenerContainer(String templateName, String...queueNames) {
        // An unknown template name yields null here, which is then set as the container's
        // listener.
        RabbitTemplate rabbitTemplate = getRabbitTemplate(templateName);
        return getListenerContainer(rabbitTemplate, queueNames);
    }

    public SimpleMessageListenerContainer getListenerContainer(RabbitTemplate template, String...queueNames) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        // The container does not reuse the template's connection factory; it opens its own with
        // publisher confirms and returns enabled.
        ConnectionFactory connectionFactory = createConnectionFactory(true);
        container.setConnectionFactory(connectionFactory);
        container.setQueueNames(queueNames);
        // RabbitTemplate implements MessageListener, so messages arriving on the listed queues are
        // handed to the template.
        container.setMessageListener(template);
        return container;
    }
}
