/*
 * Sets up the RabbitMQ topology for device traffic at startup and starts the consumers for the
 * request queues. After injection, init sleeps and then calls initRabbitMq, retrying on any
 * exception until one pass completes. initRabbitMq asks amqpAdmin whether each queue exists and
 * declares the queue, its binding and sometimes its exchange only when the queue is missing. The
 * bean methods are skipped under the "test" profile. Each builds a listener container for one
 * request queue and one injected listener, using the connection factory looked up through
 * SpringContextUtil. The static argument maps are shared by the queue and binding declarations.
 */
package com.melrerel.rattletrap.component.rabbitmq;

import com.melrerel.common.rabbitmq.helper.RabbitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.device.listener.DeviceActivityReqListener;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueInformation;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
public class RabbitInit
{
    private static final Logger log = LoggerFactory.getLogger(RabbitInit.class);

    /**
     * Queue arguments for the two response-side queues: at most 1000 messages, each expiring after
     * 2000 ms. With drop-head, a 1001st message evicts the oldest one instead of being refused.
     * The same map is passed to both the queue and its binding.
     */
    public static Map<String, Object> DEFAULT_QUEUE_ARGS = new HashMap<String, Object>(){{
        put("x-max-length", 1000);
        put("x-message-ttl", 2000);
        put("x-overflow", "drop-head");
    }};

    /**
     * Used for the reg, heartbeat, alarm and oam request queues: the same 1000-message cap as the
     * default, but a 500 ms lifetime.
     */
    public static Map<String, Object> DEVICE_LF_ARGS = new HashMap<String, Object>(){{
        put("x-max-length", 1000);
        put("x-message-ttl", 500);
        put("x-overflow", "drop-head");
    }};

    /**
     * Used only for the status request queue; messages there live 200 ms, the shortest lifetime in
     * this class.
     */
    public static Map<String, Object> DEVICE_HF_ARGS = new HashMap<String, Object>(){{
        put("x-max-length", 1000);
        put("x-message-ttl", 200);
        put("x-overflow", "drop-head");
    }};

    /**
     * Used for the activity request queue and the serviceId reply queue. The cap is 100 messages,
     * so under load the oldest are dropped after the 100th, and each message expires after 300 ms.
     */
    public static Map<String, Object> DEVICE_ACTIVITY_ARGS = new HashMap<String, Object>(){{
        put("x-max-length", 100);
        put("x-message-ttl", 300);
        put("x-overflow", "drop-head");
    }};

    /**
     * Used by initRabbitMq both to check whether a queue already exists and to declare queues,
     * exchanges and bindings.
     */
    @Autowired
    private AmqpAdmin amqpAdmin;

    /**
     * Each of the six listeners below is attached to exactly one container built in this class.
     */
    @Autowired
    private DeviceActivityReqListener deviceActivityReqListener;
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;
    @Autowired
    private DeviceHbReqListener deviceHbReqListener;
    @Autowired
    private DeviceOamReqListener deviceOamReqListener;
    @Autowired
    private DeviceRegReqListener deviceRegReqListener;
    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    /**
     * Runs once after injection and blocks bean initialisation until initRabbitMq succeeds. There
     * is no attempt limit, so startup waits as long as the broker stays unreachable.
     */
    @PostConstruct
    public void init()
    {
        // Retry every 5 seconds until the broker setup succeeds
        while (true) {
            try {
                // The sleep comes before every attempt, including the first, so startup always
                // takes at least 5 s here. An InterruptedException is caught below like any other
                // exception, and the loop continues.
                Thread.sleep(5000);
                initRabbitMq();
                // Reached only when initRabbitMq returns without throwing.
                break;
            } catch (Exception e) {
                log.error("initRabbitMq fail", e);
            }
        }
    }

    /**
     * Not created under the "test" profile. The container is started inside the bean method, so
     * consumption begins as soon as the bean is built rather than later in the context lifecycle.
     */
    @Bean
    @Profile("!test")
    public SimpleMessageListenerContainer deviceStatusReqListenerContainer(){
        SimpleMessageListenerContainer container  =  new  SimpleMessageListenerContainer(
            SpringContextUtil.getBean("rabbitConnectionFactory", CachingConnectionFactory.class));
        container.addQueueNames("queue_device_status_req");
        container.setBeanName("DEVICE-STATUS-REQ");
        // Five parallel consumers share the status queue.
        container.setConcurrentConsumers(5);
        // A message whose listener throws is rejected without requeue, so it is discarded or
        // dead-lettered by the broker instead of being redelivered in a loop.
        container.setDefaultRequeueRejected(false);
        // In AUTO mode the container acknowledges a message after the listener returns normally
        // and rejects it if the listener throws.
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setMessageListener(deviceStatusReqListener);
        container.start();
        return container;
    }

    @Bean
    @Profile("!test")
    public SimpleMessageListenerContainer deviceRegReqListenerContainer(){
        SimpleMessageListenerContainer container  =  new  SimpleMessageListenerContainer(
            SpringContextUtil.getBean("rabbitConnectionFactory", CachingConnectionFactory.class));
        container.addQueueNames("queue_device_reg_req");
        container.setBeanName("DEVICE-REG-REQ");
        container.setDefaultRequeueRejected(false);
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setMessageListener(deviceRegReqListener);
        container.start();
        return container;
    }

    @Bean
    @Profile("!test")
    public SimpleMessageListenerContainer deviceOamReqListenerContainer(){
        SimpleMessageListenerContainer container  =  new  SimpleMessageListenerContainer(
            SpringContextUtil.getBean("rabbitConnectionFactory", CachingConnectionFactory.class));
        container.addQueueNames("queue_device_oam_req");
        container.setBeanName("DEVICE-OAM-REQ");
        // Two consumers for OAM requests.
        container.setConcurrentConsumers(2);
        container.setDefaultRequeueRejected(false);
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setMessageListener(deviceOamReqListener);
        container.start();
        return container;
    }

    @Bean
    @Profile("!test")
    public SimpleMessageListenerContainer deviceHbReqListenerContainer(){
        SimpleMessageListenerContainer container  =  new  SimpleMessageListenerContainer(
            SpringContextUtil.getBean("rabbitConnectionFactory", CachingConnectionFactory.class));
        container.addQueueNames("queue_device_heartbeat_req");
        container.setBeanName("DEVICE-HB-REQ");
        container.setConcurrentConsumers(5);
        container.setDefaultRequeueRejected(false);
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setMessageListener(deviceHbReqListener);
        container.start();
        return container;
    }

    @Bean
    @Profile("!test")
    public SimpleMessageListenerContainer deviceAlarmReqListenerContainer(){
        SimpleMessageListenerContainer container  =  new  SimpleMessageListenerContainer(
            SpringContextUtil.getBean("rabbitConnectionFactory", CachingConnectionFactory.class));
        container.addQueueNames("queue_device_alarm_req");
        container.setBeanName("DEVICE-ALARM-REQ");
        // Two consumers for alarm requests.
        container.setConcurrentConsumers(2);
        container.setDefaultRequeueRejected(false);
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setMessageListener(deviceAlarmReqListener);
        container.start();
        return container;
    }

    @Bean
    @Profile("!test")
    public SimpleMessageListenerContainer deviceActivityReqListenerContainer(){
        SimpleMessageListenerContainer container  =  new  SimpleMessageListenerContainer(
            SpringContextUtil.getBean("rabbitConnectionFactory", CachingConnectionFactory.class));
        container.addQueueNames("queue_device_activity_req");
        container.setBeanName("DEVICE-ACTIVITY-REQ");
        // Ten consumers, the most of any container here, for the activity queue.
        container.setConcurrentConsumers(10);
        container.setDefaultRequeueRejected(false);
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setMessageListener(deviceActivityReqListener);
        container.start();
        return container;
    }

    /**
     * Any exception from the broker calls propagates to init, which retries the whole method.
     * Queues declared before a failure already exist on the next pass and are skipped by their
     * null checks. For example, if the alarm declaration fails, the reg, heartbeat and status
     * queues are left alone on the retry.
     */
    public void initRabbitMq() {
        // This only builds the exchange description; nothing reaches the broker until
        // declareExchange is called.
        Exchange exchange = RabbitHelper.addExchange("device.req.topic");

        // A null result means the broker has no queue with this name, which is the only case in
        // which it is declared.
        QueueInformation queueInformation = amqpAdmin.getQueueInfo("queue_device_reg_req");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_reg_req", DEVICE_LF_ARGS);
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.reg.req", DEVICE_LF_ARGS);

            amqpAdmin.declareQueue(queue);
            // The request exchange is declared only in this branch. The later request-queue
            // bindings reuse the same object and assume the exchange already exists.
            amqpAdmin.declareExchange(exchange);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_reg_req");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_heartbeat_req");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_heartbeat_req", DEVICE_LF_ARGS);
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.heartbeat.req", DEVICE_LF_ARGS);

            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_heartbeat_req");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_status_req");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_status_req", DEVICE_HF_ARGS);
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.status.req", DEVICE_HF_ARGS);

            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_status_req");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_alarm_req");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_alarm_req", DEVICE_LF_ARGS);
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.alarm.req", DEVICE_LF_ARGS);

            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_alarm_req");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_oam_req");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_oam_req", DEVICE_LF_ARGS);
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.oam.req", DEVICE_LF_ARGS);

            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_oam_req");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_activity_req");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_activity_req", DEVICE_ACTIVITY_ARGS);
            amqpAdmin.declareQueue(queue);

            // Here the queue is declared before the binding is built; the binding is still
            // declared last, after the queue it refers to.
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.activity.req", DEVICE_ACTIVITY_ARGS);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_activity_req");
        }

        // This reply queue hangs off the request exchange, not the response one, and uses the
        // activity limits.
        queueInformation = amqpAdmin.getQueueInfo("queue_device_activity_serviceId_req_reply");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_activity_serviceId_req_reply", DEVICE_ACTIVITY_ARGS);
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.activity.serviceId.req.reply", DEVICE_ACTIVITY_ARGS);

            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(binding);
            log.info("[AMQP][DECLARE]: queue={}", "queue_device_activity_serviceId_req_reply");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_activity_serviceId_rsp");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_activity_serviceId_rsp", DEFAULT_QUEUE_ARGS);
            // Reassigns exchange to the response topic, which this branch declares before binding
            // to it.
            exchange = RabbitHelper.addExchange("device.rsp.topic");
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.activity.serviceId.rsp", DEFAULT_QUEUE_ARGS);

            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareExchange(exchange);
            amqpAdmin.declareBinding(binding);

            log.info("[AMQP][DECLARE]: queue={}", "queue_device_activity_serviceId_rsp");
        }

        queueInformation = amqpAdmin.getQueueInfo("queue_device_activity_rsp_reply");
        if(null == queueInformation) {
            Queue queue = RabbitHelper.addQueue("queue_device_activity_rsp_reply", DEFAULT_QUEUE_ARGS);
            // Rebuilt here rather than reusing the previous assignment, so this branch works even
            // when the previous one was skipped because its queue already existed.
            exchange = RabbitHelper.addExchange("device.rsp.topic");
            Binding binding = RabbitHelper.bindingQueueToExchange(queue, exchange, "device.activity.rsp.reply", DEFAULT_QUEUE_ARGS);

            // The exchange and queue are declared in the opposite order from the branch above.
            // Both still exist before the binding that links them is declared.
            amqpAdmin.declareExchange(exchange);
            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(binding);

            log.info("[AMQP][DECLARE]: queue={}", "queue_device_activity_rsp_reply");
        }
    }
}
