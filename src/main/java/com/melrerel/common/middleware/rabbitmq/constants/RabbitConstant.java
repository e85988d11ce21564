/*
 * Holds RabbitMQ exchange, queue and routing-key names, queue arguments, and MQTT topics for the
 * task, alarm and device message flows. Some names contain the literal text "serviceId" or
 * "deviceId" as placeholders. RabbitUtil swaps these for real ids before use, so such a constant
 * is only a template until it passes through those helpers. Queues and their routing keys are
 * paired by name, and nested classes group the task-creation names and the MQTT topics.
 */
package com.melrerel.common.middleware.rabbitmq.constants;

import com.melrerel.common.system.enums.SystemCodeEnum;
import com.melrerel.common.system.util.SystemCodeUtil;

import java.util.HashMap;
import java.util.Map;

public class RabbitConstant {
    /**
     * 告警交换机
     */
    public static final String EXCHANGE_FANOUT_ALARM = "alarm.fanout";
    public static final String EXCHANGE_TOPIC_ALARM = "alarm.topic";

    /**
     * 任务相关
     */
    public static final String QUEUE_TASK_CONTINUE = "queue_task_continue";
    public static final String QUEUE_TASK_CALLBACK = "queue_task_callback";
    public static final String QUEUE_TASK_CALLBACK_REPLY = "queue_task_callback_reply";
    /**
     * 告警相关 - 队列
     */
    //tusk告警
    public static final String QUEUE_ALARM_TUSK = "queue_alarm_tusk";
    //agv Topic队列
    public static final String QUEUE_ALARM_AGV = "queue_alarm_agv";
    public static final String QUEUE_ALARM_AGV_HIGH = "queue_alarm_agv_high";
    public static final String QUEUE_ALARM_AGV_MIDDLE = "queue_alarm_agv_middle";
    public static final String QUEUE_ALARM_AGV_LOW = "queue_alarm_agv_low";
    //算法告警
    public static final String QUEUE_ALARM_ALGORITHM = "alarm_algorithm";

    /**
     * 任务相关
     */
    public static final String ROUTINGKEY_TASK_CONTINUE = "task.continue";
    public static final String ROUTINGKEY_TASK_CALLBACK = "task.callback";
    public static final String ROUTINGKEY_TASK_CREATE_DEBUG_REPLY = "task.create_debug_reply";
    /**
     * 告警相关 - 路由
     */
    //tusk告警
    public static final String ROUTINGKEY_ALARM_TUSK = "report.lothar";
    /**
     * These are topic-exchange patterns, where "*" matches exactly one dot-separated word, so
     * "high.x" matches but "high.x.y" and plain "high" do not.
     */
    public static final String ROUTINGKEY_ALARM_AGV_HIGH = "high.*";
    public static final String ROUTINGKEY_ALARM_AGV_MIDDLE = "middle.*";
    public static final String ROUTINGKEY_ALARM_AGV_LOW = "low.*";

    /**
     * 队列名称和routing key中动态替换的占位符
     */
    public static final String SERVICE_ID = "serviceId";
    public static final String DEVICE_ID = "deviceId";

    /**
     * 机器人设备请求topic交换机
     */
    public static final String EXCHANGE_TOPIC_DEVICE_REQ = "device.req.topic";
    //注册请求
    public static final String QUEUE_DEVICE_REG_REQ = "queue_device_reg_req";
    public static final String ROUTING_KEY_DEVICE_REG_REQ = "device.reg.req";
    //心跳请求
    public static final String QUEUE_DEVICE_HB_REQ = "queue_device_heartbeat_req";
    public static final String ROUTING_KEY_DEVICE_HB_REQ = "device.heartbeat.req";
    //状态请求
    public static final String QUEUE_DEVICE_STATUS_REQ = "queue_device_status_req";
    public static final String ROUTING_KEY_DEVICE_STATUS_REQ = "device.status.req";
    //告警请求
    public static final String QUEUE_DEVICE_ALARM_REQ = "queue_device_alarm_req";
    public static final String ROUTING_KEY_DEVICE_ALARM_REQ = "device.alarm.req";
    //OAM请求
    public static final String QUEUE_DEVICE_OAM_REQ = "queue_device_oam_req";
    public static final String ROUTING_KEY_DEVICE_OAM_REQ = "device.oam.req";
    /**
     * 姿势配置信息队列队列 - 动态覆盖routing key
     */
    public static final String QUEUE_DEVICE_ACTIVITY_REQ = "queue_device_activity_req";
    public static final String ROUTING_KEY_DEVICE_ACTIVITY_REQ = "device.activity.req";
    /**
     * The "serviceId" segment is a placeholder, so service "s1" gets the queue
     * "queue_device_activity_s1_req_reply" after RabbitUtil.QueueName.getDeviceActivity.
     */
    public static final String QUEUE_DEVICE_ACTIVITY_REQ_REPLY = "queue_device_activity_serviceId_req_reply";
    public static final String ROUTING_KEY_DEVICE_ACTIVITY_REQ_REPLAY = "device.activity.serviceId.req.reply";

    /**
     * 机器人设备响应topic交换机
     */
    public static final String EXCHANGE_TOPIC_DEVICE_RSP = "device.rsp.topic";
    //动作列表应回复
    public static final String QUEUE_ABS_DEVICE_ACTIVITY_RSP = "queue_device_activity_serviceId_rsp";
    public static final String ROUTING_KEY_DEVICE_ACTIVITY_RSP = "device.activity.serviceId.rsp";
    public static final String QUEUE_DEVICE_ACTIVITY_RSP_REPLY = "queue_device_activity_rsp_reply";
    public static final String ROUTING_KEY_DEVICE_ACTIVITY_RSP_REPLY = "device.activity.rsp.reply";
    //注册响应
    public static final String QUEUE_DEVICE_REG_RSP = "queue_device_reg_deviceId_rsp";
    /**
     * With device id "r7", RabbitUtil.RoutingKey.getDevice turns this into "device.reg.r7.rsp",
     * giving each device its own response route.
     */
    public static final String ROUTING_KEY_DEVICE_REG_RSP = "device.reg.deviceId.rsp";
    //心跳响应
    public static final String QUEUE_DEVICE_HB_RSP = "queue_device_heartbeat_deviceId_rsp";
    public static final String ROUTING_KEY_DEVICE_HB_RSP = "device.heartbeat.deviceId.rsp";


    /**
     * 机器人设备命令topic交换机
     */
    public static final String EXCHANGE_TOPIC_DEVICE_CMD = "device.cmd.topic";
    //设备命令
    public static final String QUEUE_DEVICE_CMD = "queue_device_cmd_deviceId";
    /**
     * The per-device queue and routing key both carry the "deviceId" placeholder, so both must be
     * resolved with the same id to stay paired.
     */
    public static final String ROUTING_KEY_DEVICE_CMD = "device.cmd.deviceId";

    /**
     * 队列参数
     */
    public static final Map<String, Object> ARGS_QUEUE = new HashMap<>() {
        {
            // These are standard RabbitMQ queue arguments: a queue holds at most 1000 messages,
            // each expires after 20000 ms (20 s), and when the queue is full the oldest message is
            // dropped to admit the new one.
            put("x-max-length", 1000);
            put("x-message-ttl", 20000);
            put("x-overflow", "drop-head");
        }
    };

    /**
     * Groups the names for task creation and task info exchange, including the bean-style template
     * names and the RPC request and reply queues.
     */
    public static class LOTHAR_TASK {
        public static final String TEMPLATE_DEFAULT = "DEF";
        public static final String TEMPLATE_RPC_SENDER = "rabbitTemplateRpcSender";
        public static final String TEMPLATE_RPC_REPLY = "rabbitTemplateRpcReply";

        public static final String EXCHANGE_WMS_FANOUT = "exchange.task.wms.fanout";
        public static final String EXCHANGE_TOPIC_TASK_LOTHAR = "exchange.task.lothar.topic";

        public static final String QUEUE_TASK_CREATE_RPC = "queue_task_create_rpc";
        public static final String QUEUE_TASK_CREATE_REPLY_RPC = "queue_task_create_reply_rpc";
        public static final String QUEUE_TASK_CREATE_LOTHAR = "queue_task_create_lothar";
        public static final String QUEUE_TASK_CREATE_PALADIN = "queue_task_create_paladin";
        public static final String QUEUE_TASK_INFO_PALADIN = "queue_lothar_task_info";
        public static final String QUEUE_TASK_CALLBACK_PALADIN = "queue_task_callback_paladin";
        public static final String QUEUE_TASK_DEVICE_INFO = "queue_task_device_info";
        /**
         * This value and ROUTINGKEY_TASK_CALLBACK below are the same strings as the top-level
         * QUEUE_TASK_CONTINUE and ROUTINGKEY_TASK_CALLBACK, so both names refer to one queue and
         * one key.
         */
        public static final String QUEUE_TASK_CONTINUE = "queue_task_continue";

        public static final String ROUTINGKEY_DEVICE_INFO = "device.info";
        public static final String ROUTINGKEY_TASK_CALLBACK = "task.callback";
        /**
         * Topic pattern matching any two-word key that starts with "lothar.".
         */
        public static final String ROUTINGKEY_LOTHAR = "lothar.*";
        /**
         * The suffix is computed once, when LOTHAR_TASK is first initialized, from
         * SystemCodeUtil's code for the SYSTEM_RANDOM key. It then stays fixed for that class
         * load, and an exception there fails initialization of the whole nested class.
         */
        public static final String ROUTINGKEY_TASK_CREATE = "task.create." + SystemCodeUtil.getInstance().getSystemCode(SystemCodeEnum.SYSTEM_RANDOM.getKey());
        public static final String ROUTINGKEY_TASK_CREATE_REPLY = "task.create_reply." + SystemCodeUtil.getInstance().getSystemCode(SystemCodeEnum.SYSTEM_RANDOM.getKey());
    }

    /**
     * MQTT topics use "/" as the level separator rather than the dots of AMQP routing keys.
     */
    public static class MQTT {
        public final static String TOPIC_DEVICE_STATUS_REQ = "device/status/req";
        public final static String TOPIC_DEVICE_ALARM_REQ = "device/alarm/req";
        public final static String TOPIC_DEVICE_OAM_REQ = "device/oam/req";

        public final static String TOPIC_DEVICE_REG_REQ = "device/reg/req";
        public final static String TOPIC_DEVICE_REG_RSP = "device/reg/deviceId/rsp";
        public final static String TOPIC_DEVICE_HEARTBEAT_REQ = "device/heartbeat/req";
        public final static String TOPIC_DEVICE_HEARTBEAT_RSP = "device/heartbeat/deviceId/rsp";

        /**
         * The "deviceId" level is replaced by RabbitUtil.MqttTopic.getTopic, so device "r7" gets
         * "device/r7/cmd".
         */
        public final static String TOPIC_DEVICE_CMD = "device/deviceId/cmd";
        public final static String TOPIC_DEVICE_CMD_RSP = "device/cmd/rsp";
    }
}
