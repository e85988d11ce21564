/*
 * Builds the RabbitMQ and MQTT objects the application declares and wires: topic exchanges, queues
 * with length and TTL limits, bindings, outgoing AMQP messages or properties, and Spring
 * Integration MQTT adapters and channels. The instance methods look up an exchange or queue by
 * name in a static map and otherwise build a new one, and createQueueToTopic combines both lookups
 * into one binding. The static methods build the same kinds of objects directly, without the maps.
 * Messages and properties are always JSON-typed and non-persistent.
 */
package com.melrerel.common.rabbitmq.helper;

import com.rabbitmq.client.AMQP;
import com.melrerel.common.rabbitmq.constants.QosType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.Queue;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.mqtt.core.MqttPahoClientFactory;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.support.DefaultPahoMessageConverter;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

public class RabbitHelper {

    /**
     * Volatile so that a thread reading a non-null value also sees the fully constructed object
     * under double-checked locking.
     */
    private static volatile RabbitHelper instance = null;

    /**
     * The outer check skips locking once the instance exists; the inner check keeps two threads
     * that both passed the outer check from creating two instances.
     */
    public static RabbitHelper getInstance() {
        if (instance == null) {
            synchronized(RabbitHelper.class) {
                if (instance == null) {
                    instance = new RabbitHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so all callers share one name-keyed map that getTopicExchange reads before building.
     */
    private static Map<String, Exchange> EXCHANGE_MAP = new HashMap<>();

    private static Map<String, Queue> QUEUE_MAP = new HashMap<>();

    /**
     * Defaults: at most 1000 messages, each living 20000 ms.
     */
    public Map<String, Object> getQueueArgs() {
        return getQueueArgs(1000, 20000);
    }

    /**
     * RabbitMQ reads x-message-ttl in milliseconds. With drop-head, a full queue drops its oldest
     * message, so with maxLength 1000 the 1001st arrival pushes out the first. A new map is
     * returned on each call.
     */
    public Map<String, Object> getQueueArgs(Integer maxLength, Integer ttl) {
        return new HashMap<String, Object>(){{
            // queue.maxLength
            put("x-max-length", maxLength);
            //消息存活周期
            put("x-message-ttl", ttl);
            //设置当消息过多时的策略，当使用了x-max-length该设置才有效
            put("x-overflow", "drop-head");
        }};
    }

    /**
     * Defaults to a non-durable, auto-deleting exchange.
     */
    public Exchange getTopicExchange(String exchangeName) {
        return getTopicExchange(exchangeName, false, true);
    }

    public Exchange getTopicExchange(String exchangeName, boolean durable, boolean autoDelete) {
        // A map hit returns the stored exchange and ignores durable and autoDelete; only a miss
        // builds from them.
        Exchange exchange = EXCHANGE_MAP.get(exchangeName);
        if(exchange == null) {
            ExchangeBuilder builder = ExchangeBuilder.topicExchange(exchangeName).durable(durable);
            if(autoDelete) {
                builder.autoDelete();
            }
            exchange = builder.build();
        }
        return exchange;
    }

    /**
     * Defaults: non-durable, exclusive, auto-delete, with the 1000-message, 20000 ms arguments.
     */
    public Queue getQueue(String queueName) {
        return getQueue(queueName, false, true, true, getQueueArgs());
    }

    public Queue getQueue(String queueName, boolean durable, boolean exclusive, boolean autoDelete, Map<String, Object> argsMap) {
        // As with exchanges, a stored queue is returned unchanged and the flags and argsMap apply
        // only when building.
        Queue queue = QUEUE_MAP.get(queueName);
        if(null == queue) {
            queue = new Queue(queueName,
                    durable,
                    exclusive,
                    autoDelete,
                    argsMap);
        }
        return queue;
    }

    public Binding createQueueToTopic(String topicExchangeName, String queueName, String routingKey) {
        return createQueueToTopic(topicExchangeName, false, true, queueName, false, true, true, routingKey, getQueueArgs());
    }

    /**
     * The second boolean is passed to getTopicExchange as its autoDelete flag. argsMap is used
     * twice: as the queue's declaration arguments and as the binding's arguments.
     */
    public Binding createQueueToTopic(String topicExchangeName,
                                   // exchange <start>
                                   boolean exchangeDurable, boolean exchangeExclusive,
                                   // exchange <end>
                                   // queue <start>
                                   String queueName,
                                   boolean queueDurable, boolean queueExclusive, boolean autoDelete,
                                   // queue <end>
                                   String routingKey, Map<String, Object> argsMap) {
        Exchange topicExchange = getTopicExchange(topicExchangeName, exchangeDurable, exchangeExclusive);
        Queue queue = getQueue(queueName, queueDurable, queueExclusive, autoDelete, argsMap);
        return BindingBuilder.bind(queue).to(topicExchange).with(routingKey).and(argsMap);
    }

    public MessageProducer getMqttInbound(String clientId, MqttPahoClientFactory factory, String topic, MessageChannel inputChannel) {
        // The adapter subscribes to the topic and forwards each converted Paho message to
        // inputChannel.
        MqttPahoMessageDrivenChannelAdapter adapter = new MqttPahoMessageDrivenChannelAdapter(clientId, factory, topic);
        adapter.setConverter(new DefaultPahoMessageConverter());
        // Only one QoS value is given, matching the single topic passed to the constructor.
        adapter.setQos(new int[]{QosType.MOST_ONCE.getType()});
        adapter.setOutputChannel(inputChannel);
        // The scheduler is set directly on the adapter rather than taken from elsewhere.
        adapter.setTaskScheduler(new ConcurrentTaskScheduler());
        return adapter;
    }

    public MessageHandler getMqttOutbound(String clientId, MqttPahoClientFactory factory) {
        MqttPahoMessageHandler messageHandler = new MqttPahoMessageHandler(clientId, factory);
        // In async mode the handler returns before the broker confirms the publish.
        messageHandler.setAsync(true);
        return messageHandler;
    }

    public MessageChannel getDirectChannel() {
        // A DirectChannel runs its subscriber on the sending thread.
        return new DirectChannel();
    }

    /**
     * Unlike getTopicExchange, this always builds a new exchange and never consults the map.
     */
    public static Exchange addExchange(String exchangeName) {
        return ExchangeBuilder.topicExchange(exchangeName)
                //是否需要持久化，true为是
                .durable(false)
                //当已经没有消费者时，服务器是否可以删除该Exchange
                .autoDelete()
                .build();
    }

    public static Queue addQueue(String queueName, Map<String, Object> queueArgs) {
        // Positional flags: non-durable, non-exclusive, auto-delete.
        return new Queue(queueName, false,false, true, queueArgs);
    }

    public static Binding bindingQueueToExchange(Queue queue, Exchange exchange, String routingKey, Map<String, Object> queueArgs) {
        return BindingBuilder.bind(queue).to(exchange).with(routingKey).and(queueArgs);
    }

    public static Binding bindingQueueToExchange(Queue queue, Exchange exchange, String routingKey) {
        // Same binding as above, but with no binding arguments.
        return BindingBuilder.bind(queue).to(exchange).with(routingKey).noargs();
    }

    public static Message getMessage(String request, String msgId) {
        // getBytes() encodes with the platform default charset, and a null request throws
        // NullPointerException. msgId becomes the correlation id.
        return MessageBuilder.withBody(request.getBytes())
                .setContentType("application/json")
                .setDeliveryMode(MessageDeliveryMode.NON_PERSISTENT)
                .setCorrelationId(msgId).build();
    }

    public static Message getMessage(String request) {
        return MessageBuilder.withBody(request.getBytes())
                .setContentType("application/json")
                .setDeliveryMode(MessageDeliveryMode.NON_PERSISTENT)
                .build();
    }

    public static AMQP.BasicProperties getDefaultProperties() {
        // These are the raw-client equivalent of getMessage's settings; toInt converts
        // NON_PERSISTENT to the integer delivery mode that AMQP properties carry.
        return new AMQP.BasicProperties.Builder()
                .contentType("application/json")
                .deliveryMode(MessageDeliveryMode.toInt(MessageDeliveryMode.NON_PERSISTENT))
                .build();
    }

    public static AMQP.BasicProperties getDefaultProperties(String correlationId) {
        // Same as getDefaultProperties() but also sets the correlation id.
        return new AMQP.BasicProperties.Builder()
                .contentType("application/json")
                .deliveryMode(MessageDeliveryMode.toInt(MessageDeliveryMode.NON_PERSISTENT))
                .correlationId(correlationId).build();
    }
}
