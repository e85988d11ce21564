/*
 * Runs one MQTT v5 client connection as a thread that also acts as the client's callback: run
 * connects over TLS with credentials from the MqttConfig bean, then subscribes to a single topic
 * at QoS 0. Each arriving message is parsed as JSON, dropped if it predates the reset time, and
 * routed by topic to a listener bean. Heartbeat, registration and command-response handlers may
 * return a reply, which is published back on a per-device topic. A disconnect raises platform
 * alarm LS0011, and any message that gets through routing without an exception clears it again;
 * stopThread disconnects and closes the client.
 */
package com.melrerel.rattletrap.protocol.mqttv5.paho;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SSLUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;
import com.melrerel.rattletrap.controller.NagaController;
import com.melrerel.rattletrap.device.listener.DeviceActivityRspListener;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;
import com.melrerel.rattletrap.threadpool.ThreadPool4DeviceStatus;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

/*
 * mqtt的回调执行
 */
@Slf4j
@Data
public class TuskMqttV5Callback4Paho extends Thread implements MqttCallback {

    /**
     * Used by every callback to publish replies; reconnect replaces it with a fresh client fetched
     * by clientId.
     */
    private MqttAsyncClient mqttClient;
    /**
     * messageArrived may overwrite this field with the bare status topic when the subscribed topic
     * contains it, and reconnect then subscribes with whatever value it holds.
     */
    private String topic;
    /**
     * Key passed to MqttV5Subscribe4Paho.getMqttClient when reconnect needs a replacement client.
     */
    private String clientId;

    public TuskMqttV5Callback4Paho(MqttAsyncClient mqttClient, String topic, String clientId) {
        this.mqttClient = mqttClient;
        this.topic = topic;
        this.clientId = clientId;
    }

    public MqttConnectionOptions mqttConnectOptions() throws Exception {
        MqttConnectionOptions options = new MqttConnectionOptions();
        MqttConfig mqttConfig = SpringContextUtil.getBean(MqttConfig.class);
        options.setUserName(mqttConfig.getUsername());
        options.setPassword(mqttConfig.getPassword().getBytes());
        options.setServerURIs(new String[] {"ssl://" + mqttConfig.getHost() + ":" + mqttConfig.getPort()});
        options.setCleanStart(true);
        SSLContext sslContext = SSLUtil.getClientSslContext();
        options.setSocketFactory(sslContext.getSocketFactory());
        return options;
    }

    @Override
    public void run() {
        // Names the thread after the client id so log lines from this thread can be matched to
        // their connection.
        this.setName(mqttClient.getClientId());
        try {
            // The callback is registered before connecting so that connectComplete and any early
            // messages reach this object.
            mqttClient.setCallback(this);
            IMqttToken connect = mqttClient.connect(this.mqttConnectOptions());
            // Blocks until the broker answers; a failed connect throws into the catch below and
            // the thread ends without subscribing.
            connect.waitForCompletion();
            // With an empty topic the client only connects, which is enough for publishing but
            // receives nothing.
            if (StringUtil.isEmpty(topic)) {
                return;
            }
            // QoS 0 means at-most-once delivery, so messages lost while disconnected are not
            // redelivered.
            IMqttToken subscribe = mqttClient.subscribe(this.topic, 0);
            subscribe.waitForCompletion();
        } catch (Exception e) {
            LoggerUtil.logError("run", e);
        }
    }

    @Override
    public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
        // Raises LS0011 with no further details; messageArrived deletes the same code once traffic
        // resumes.
        Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class))
            .putTuskServiceAlarm(null, null, PlatformAlarmEnum.LS0011.getCode());
        log.error("[MQTT][DISCONNECTED]: clientId={}", mqttClient.getClientId());
    }

    @Override
    public void mqttErrorOccurred(MqttException e) {
    }

    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) {
        // The payload bytes are decoded with the platform default charset.
        String msg = new String(mqttMessage.getPayload());
        log.trace("[MQTT][ACCEPT]: topic={} message={}", topic, msg);
        try {
            JSONObject reqJson = JSON.parseObject(msg);
            // Copies the "id" field into "deviceName" so the listeners and the reply-topic
            // builders below can read the device under that key.
            reqJson.put("deviceName", reqJson.getString("id"));
            // 丢弃在重置时间之前发送的消息
            if (null != NagaController.resetStartTime && null != reqJson.getJSONObject("tuskDapperSpan")) {
                JSONObject tuskDapperSpan = reqJson.getJSONObject("tuskDapperSpan");
                JSONArray tuskDapperAnnotationList = tuskDapperSpan.getJSONArray("tuskAnnotations");
                // Only the first annotation's time is compared: with resetStartTime 1000, a
                // message stamped 999 is dropped and one stamped 1000 is processed.
                if (CollectionUtil.isNotEmpty(tuskDapperAnnotationList)) {
                    JSONObject tuskDapperAnnotation = tuskDapperAnnotationList.getJSONObject(0);
                    long sendTime = tuskDapperAnnotation.getLong("time");
                    if (sendTime < NagaController.resetStartTime) {
                        return;
                    }
                }
            }
            // Any subscribed topic that contains the status path is folded onto the one case label
            // used by the switch.
            if (topic.contains("device/status/req")) {
                topic = "device/status/req";
            }
            switch (topic) {
                case "device/heartbeat/req":
                    // The heartbeat listener returns null when nothing should be sent back, which
                    // skips publishing.
                    JSONObject rspJson = (JSONObject) SpringContextUtil.getBean("deviceHbReqListener", DeviceHbReqListener.class)
                        .doHb(reqJson);
                    if (null == rspJson) {
                        break;
                    }
                    // The reply topic is built by RabbitUtil from the device name and a template
                    // naming the heartbeat response.
                    String rspTopic = RabbitUtil.MqttTopic.getTopic(reqJson.getString("deviceName"),
                        "device/heartbeat/deviceId/rsp");
                    // Replies are published at QoS 0 and not retained, so a device that is offline
                    // at that moment never sees them.
                    mqttClient.publish(rspTopic, JSON.toJSONString(rspJson).getBytes(), 0, false);
                    LogUtil.trace(rspJson.getString("id"), "[DEVICE_HEARTBEAT][RSP]: deviceName={} {}",
                        rspJson.get("id"), rspJson);
                    break;
                case "device/reg/req":
                    log.info("[MQTT][ACCEPT][DEVICE_REG]: message={}", msg);
                    JSONObject rspRegisterResultJson = (JSONObject) SpringContextUtil
                        .getBean("deviceRegReqListener", DeviceRegReqListener.class)
                        .doReg(reqJson, ProtocolTypeEnum.MQTT.getType());
                    if (null != rspRegisterResultJson) {
                        String rspRegTopic = RabbitUtil.MqttTopic.getTopic(reqJson.getString("deviceName"),
                            "device/reg/deviceId/rsp");
                        mqttClient.publish(rspRegTopic, JSON.toJSONString(rspRegisterResultJson).getBytes(), 0, false);
                        LogUtil.info(rspRegisterResultJson.getString("id"), "[DEVICE_REG][RSP]: deviceName={} {}",
                            rspRegisterResultJson.get("id"), rspRegisterResultJson);
                    }
                    break;
                case "device/alarm/req":
                    SpringContextUtil.getBean("deviceAlarmReqListener", DeviceAlarmReqListener.class)
                        .doAlarm(reqJson);
                    break;
                case "device/oam/req":
                    SpringContextUtil.getBean("deviceOamReqListener", DeviceOamReqListener.class).doOam(reqJson);
                    break;
                case "device/status/req":
                    log.info("[MQTT][ACCEPT][DEVICE_STATUS]: message={}", msg);
                    // Status handling is handed to a separate pool so slow work does not hold up
                    // Paho's delivery of further messages; reqJson is captured by the task and
                    // read later on a pool thread.
                    ThreadPool4DeviceStatus.getInstance().add(() -> SpringContextUtil
                        .getBean("deviceStatusReqListener", DeviceStatusReqListener.class)
                        .doStatus(reqJson, ProtocolTypeEnum.MQTT.getType()));
                    break;
                case "device/cmd/rsp":
                    // Command responses go to a static listener; any returned JSON is sent back on
                    // the device's command topic keyed by its id.
                    JSONObject rspActivityRspResultJson = DeviceActivityRspListener.doActivityRsp(reqJson);
                    if (null != rspActivityRspResultJson) {
                        String moduleName = reqJson.getString("id");
                        String rspActivityRspTopic =
                            RabbitUtil.MqttTopic.getTopic(moduleName, "device/deviceId/cmd");
                        mqttClient.publish(rspActivityRspTopic, JSON.toJSONString(rspActivityRspResultJson).getBytes(),
                            0, false);
                        LogUtil.debug(moduleName, "[DEVICE_CMD_RSP][REPLY]: deviceName={} {}", moduleName,
                            rspActivityRspResultJson);
                    }
                    break;
                // Unmatched topics are ignored, yet they still reach the alarm clearing below.
                default:
                    break;
            }
            // Reaching this point means a message was handled without error, which is taken as
            // proof the link works, so LS0011 is cleared.
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class))
                .delete(PlatformAlarmEnum.LS0011.getCode());
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a bad payload never propagates into the Paho
            // client.
            LoggerUtil.logError("messageArrived", e);
        }
    }

    @Override
    public void deliveryComplete(IMqttToken iMqttToken) {
        try {
            // Logs the payload of an outgoing message the client reports as delivered.
            MqttMessage message = iMqttToken.getMessage();
            log.trace("[MQTT][DELIVERY]: message={}", new String(message.getPayload()));
        } catch (Exception e) {
            LoggerUtil.logError("deliveryComplete", e);
        }
    }

    @Override
    public void connectComplete(boolean b, String s) {
        log.info("[MQTT][CONNECT_COMPLETE]: clientId={}", mqttClient.getClientId());
    }

    @Override
    public void authPacketArrived(int i, MqttProperties mqttProperties) {
    }

    /**
     * Polls every two seconds until the client reports connected; each attempt fetches a
     * replacement client by clientId, re-registers this callback, connects and subscribes again. A
     * failed attempt is logged and the loop simply retries.
     */
    private void reconnect() {
        while (!this.mqttClient.isConnected()) {
            try {
                TimeUnit.SECONDS.sleep(2L);
                log.warn("[MQTT][RECONNECT]: clientId={}", mqttClient.getClientId());
                mqttClient = Objects.requireNonNull(SpringContextUtil.getBean(MqttV5Subscribe4Paho.class))
                        .getMqttClient(this.clientId);
                mqttClient.setCallback(this);
                mqttClient.connect(this.mqttConnectOptions()).waitForCompletion();
                mqttClient.subscribe(this.topic, 0).waitForCompletion();
            } catch (Exception e) {
                String msg = String.format("clientId=%s reconnect", mqttClient.getClientId());
                LoggerUtil.logError(msg, e);
            }
        }

    }

    /**
     * 停止MQTT订阅的线程
     * @throws Exception mqtt提供的异常，可能和服务器连接异常，断开连接异常
     */
    public void stopThread() throws Exception {
        // A failed disconnect is only logged so that the forced close and the interrupt below
        // still run.
        try {
            this.mqttClient.disconnect();
        } catch (Exception e) {
            log.error("[DISCONNECT] fail");
        }
        this.mqttClient.close(true);
        this.interrupt();
    }

}
