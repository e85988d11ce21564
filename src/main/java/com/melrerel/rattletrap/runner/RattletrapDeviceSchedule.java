/*
 * Runs the device platform's periodic jobs on Spring's scheduler. The runners, helpers and MQTT
 * objects it uses are fields of the parent class. Most jobs share one pattern: run a step, delete
 * that step's platform alarm code when it succeeds, and raise the same code with the exception
 * message when it fails. The jobs also queue device-status snapshots for InfluxDB, report whether
 * InfluxDB is reachable, and replace MQTT v5 clients that have lost their connection. Each method
 * has its own fixedDelay, so a job never overlaps with itself, but different jobs may run
 * alongside each other.
 */
package com.melrerel.rattletrap.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.influxdb.enums.InfluxNameEnum;
import com.melrerel.rattletrap.common.InfluxDbUtil;
import com.melrerel.rattletrap.protocol.mqttv5.paho.MqttV5Subscribe4Paho;
import com.melrerel.rattletrap.protocol.mqttv5.paho.TuskMqttV5Callback4Paho;
import com.melrerel.rattletrap.protocol.ws.WsHelper;
import com.melrerel.rattletrap.threadpool.ThreadPool4Influxdb;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class RattletrapDeviceSchedule extends AbstractRattletrapDeviceSchedule {

    private static final Logger log = LoggerFactory.getLogger(RattletrapDeviceSchedule.class);


    /**
     * fixedDelay counts from the end of the previous run, so a slow run pushes the next one back
     * instead of stacking runs.
     */
    @Scheduled(fixedDelay = 500, initialDelay = 10000)
    public void doDeviceChain() {
        try {
            deviceChainRunner.run();
            // The alarm is deleted after every successful run, so an RD0100 alarm raised by a
            // failing tick clears on the next good tick.
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0100.getCode());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0100.getCode());
            LoggerUtil.logError("doDeviceChain", e);
        }
    }


    @Scheduled(fixedDelay = 500, initialDelay = 10000)
    public void doDeviceActivity() {
        try {
            deviceActivityRunner.run();
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0101.getCode());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0101.getCode());
            LoggerUtil.logError("doDeviceActivity", e);
        }
    }

    /**
     * 自动生成告警
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 10000)
    public void doReportAlarm() {
        try {
            // This job only logs failures and never touches a platform alarm.
            deviceActivityRunner.runReportAlarm();
        } catch (Exception e) {
            LoggerUtil.logError("doReportAlarm", e);
        }
    }

    /**
     * 自动更新设备电力信息
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 10000)
    public void updateEleInfo() {
        try {
            deviceActivityRunner.updateEleInfo();
        } catch (Exception e) {
            LoggerUtil.logError("updateEleInfo", e);
        }
    }

    public void doDeviceActivityAlarm() {
        try {
            deviceActivityRunner.runActivityAlarm();
        } catch (Exception e) {
            LoggerUtil.logError("doDeviceActivityAlarm", e);
        }
    }


    /**
     * This method is not scheduled either, but it still manages alarm RD0102 in the same way as
     * the scheduled jobs.
     */
    public void doCallbackDeviceActivity() {
        try {
            deviceActivityRunner.doCallbackDeviceActivity();
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0102.getCode());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0102.getCode());
            LoggerUtil.logError("doCallbackDeviceActivity", e);
        }
    }

    @Scheduled(fixedDelay = 1000, initialDelay = 10000)
    public void doDeviceStatus() {
        try {
            deviceStatusRunner.run();
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0103.getCode());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0103.getCode());
            LoggerUtil.logError("doDeviceStatus", e);
        }
    }

    /**
     * This method is not scheduled. It does the same broadcast and uses the same alarm code RD0104
     * as WebsocketRunner's loop.
     */
    public void pushDeviceStatus() {
        try {
            nettyWsServerHandler.broadcastDeviceStatus();
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0104.getCode());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0104.getCode());
            LoggerUtil.logError("pushDeviceStatus", e);
        }
    }


    @Scheduled(fixedDelay = 1000, initialDelay = 10000)
    public void saveDeviceStatus() {
        try {
            // When the ping fails, the whole tick is skipped. Nothing is queued, and RD0105 is
            // neither raised nor cleared.
            if (!InfluxDbUtil.getInstance().ping()) {
                return;
            }

            Map<Integer, Map<String, JSONObject>> tuskServiceIdAndAllAgvStatus = WsHelper.getAllAgvStatus();
            for (Map.Entry<Integer, Map<String, JSONObject>> entry : tuskServiceIdAndAllAgvStatus.entrySet()) {
                Map<String, JSONObject> allAgvStatus = entry.getValue();
                // Services with no device status are skipped here only. The second loop below has
                // no such check.
                if (CollectionUtil.isEmpty(allAgvStatus)) {
                    continue;
                }

                Integer tuskServiceId = entry.getKey();
                Map<String, Object> map = new HashMap<>();
                // One service's whole device map becomes a single JSON string in field "data", so
                // each tick writes one point per service.
                map.put("data", JSON.toJSONString(allAgvStatus));

                log.info("influxdbThreadPool's queueSize={}", ThreadPool4Influxdb.getInstance().getQueueSize());


                // The timestamp is taken before the task is queued, so the stored point carries
                // the snapshot time, not the time the pool gets to run it.
                long time = System.currentTimeMillis();

                // The insert runs on the InfluxDB pool, and this loop does not wait for it to
                // finish.
                ThreadPool4Influxdb.getInstance().add(() -> {
                    Instant start = Instant.now();
                    log.info("start insert aprData to influxdb: serviceId={}", tuskServiceId);
                    // The measurement name is the prefix key followed by the service id. For
                    // service 7, that is the prefix followed by "7".
                    InfluxDbUtil.getInstance().insert(InfluxNameEnum.PREFIX_MEA_STATUS_ARR.getKey() + tuskServiceId, map, time);
                    Instant end = Instant.now();
                    Duration d = Duration.between(start, end);
                    log.info("finish insert aprData to influxdb: serviceId={} timeCost={}ms", tuskServiceId, d.toMillis());
                });

                // The loop waits 100 ms after each service. With 5 services, this pass adds about
                // 500 ms, and because of fixedDelay the period grows by the same amount.
                TimeUnit.MILLISECONDS.sleep(100L);
            }

            // The combined AGV and charger status is built from the AGV map read above, so both
            // passes use the same snapshot.
            Map<Integer, Map<String, JSONObject>> tuskServiceIdAndAllAgvAndChgStatus = WsHelper.getAllAgvAndChgStatus(tuskServiceIdAndAllAgvStatus);

            for (Map.Entry<Integer, Map<String, JSONObject>> entry : tuskServiceIdAndAllAgvAndChgStatus.entrySet()) {
                Integer tuskServiceId = entry.getKey();
                Map<String, Object> map = new HashMap<>();
                map.put("data", JSON.toJSONString(entry.getValue()));

                log.info("influxdbThreadPool's queueSize={}", ThreadPool4Influxdb.getInstance().getQueueSize());

                long time = System.currentTimeMillis();

                ThreadPool4Influxdb.getInstance().add(() -> {
                    Instant start = Instant.now();
                    log.info("start insert deviceData to influxdb: serviceId={}", tuskServiceId);
                    // This write uses a separate measurement prefix, so device data and the AGV
                    // array are stored apart.
                    InfluxDbUtil.getInstance().insert(InfluxNameEnum.PREFIX_MEA_STATUS_DEVICE.getKey() + tuskServiceId, map, time);
                    Instant end = Instant.now();
                    Duration d = Duration.between(start, end);
                    log.info("finish insert deviceData to influxdb: serviceId={} timeCost={}ms", tuskServiceId, d.toMillis());
                });

                TimeUnit.MILLISECONDS.sleep(100L);
            }

            // RD0105 is cleared only after both passes have queued their writes. It does not wait
            // for those writes to succeed.
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0105.getCode());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0105.getCode());
            LoggerUtil.logError("saveDeviceStatus", e);
        }
    }

    @Scheduled(fixedDelay = 10000, initialDelay = 10000)
    public void syncDeviceStatus() {
        try {
            deviceStatusRunner.syncDeviceInfoFromPaladin();
        } catch (Exception e) {
            LoggerUtil.logError("syncDeviceStatus", e);
        }
    }

    /**
     * The result is reported on every tick, success or failure. A failed ping raises LS0010 and
     * marks INFLUX_CONNECTION as ERROR; a good ping clears the alarm and marks it SUCCESS.
     */
    @Scheduled(fixedDelay = 30000, initialDelay = 10000)
    public void pingInfluxDb() {
        if (!InfluxDbUtil.getInstance().ping()) {
            tuskServiceAlarmHelper.putTuskServiceAlarm(null, null, PlatformAlarmEnum.LS0010.getCode());
            log.error("[INFLUX][DISCONNECTED]");

            rattletrapInitHelper.syncInitResInfo("INFLUX_CONNECTION", ResultEnum.ERROR);
        } else {
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.LS0010.getCode());
            rattletrapInitHelper.syncInitResInfo("INFLUX_CONNECTION", ResultEnum.SUCCESS);
        }
    }

    /**
     * There is no try/catch here, so any exception goes to the scheduler's error handling instead
     * of an alarm or LoggerUtil.
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 10000)
    public void offlineJudgement() throws Exception {
        deviceStatusRunner.offlineJudgement();
    }

    /**
     * This job also has no try/catch of its own.
     */
    @Scheduled(fixedDelay = 1000, initialDelay = 10000)
    public void clearAlarm() {
        deviceAlarmReqListener.clearAlarm();
    }

    /**
     * This is the most frequent job. Its duration is logged only at trace level.
     */
    @Scheduled(fixedDelay = 200, initialDelay = 10000)
    public void pushDeviceInfo2Paladin() {
        try {
            Instant start = Instant.now();
            deviceStatusRunner.pushDeviceInfo2Paladin();
            Instant end = Instant.now();
            Duration d = Duration.between(start, end);

            log.trace("pushDeviceInfo2Paladin time_cost={}", d.toMillis());
        } catch (Exception e) {
            LoggerUtil.logError("pushDeviceInfo2Paladin", e);
        }
    }


    @Scheduled(fixedDelay = 3000, initialDelay = 10000)
    public void autoSendLiftHB() {
        try {
            deviceActivityRunner.autoSendLiftHB();
        } catch (Exception e) {
            LoggerUtil.logError("autoSendLiftHB", e);
        }
    }


    @Scheduled(fixedDelay = 20000, initialDelay = 30000)
    public void autoReconnectMqtt() {
        try {
            Map<String, TuskMqttV5Callback4Paho> tuskMqttV5Callback4PahoMap = MqttV5Subscribe4Paho.TUSK_MQTT_V_5_CALLBACK_4_PAHO_MAP;
            // When no subscriptions are registered, there is nothing to check.
            if (tuskMqttV5Callback4PahoMap.isEmpty()) {
                return;
            }

            // <topic, 回调>
            for (Map.Entry<String, TuskMqttV5Callback4Paho> entry : tuskMqttV5Callback4PahoMap.entrySet()) {
                String topic = entry.getKey();
                TuskMqttV5Callback4Paho tuskMqttV5Callback4Paho = entry.getValue();

                // Connected clients are left as they are. Only disconnected topics get rebuilt.
                if (tuskMqttV5Callback4Paho.getMqttClient().isConnected()) {
                    continue;
                }

                // The old callback's thread is stopped before its replacement starts, so two
                // threads do not serve the same topic.
                tuskMqttV5Callback4Paho.stopThread();
                // The client id comes from the topic, so it stays the same across reconnects.
                // Topic "a/b" gives "rattletrap_mqtt5_paho_a/b".
                String clientId = "rattletrap_mqtt5_paho_" + topic;
                MqttAsyncClient mqttClient = new MqttAsyncClient("ssl://" + mqttConfig.getHost() + ":" + mqttConfig.getPort(), clientId);
                tuskMqttV5Callback4Paho = new TuskMqttV5Callback4Paho(mqttClient, topic, clientId);
                // Putting the new callback under the same topic means later ticks check the new
                // client's connection.
                tuskMqttV5Callback4PahoMap.put(topic, tuskMqttV5Callback4Paho);

                tuskMqttV5Callback4Paho.start();

                log.debug("[MQTT][RECONNECT] topic={}", topic);
            }

            MqttAsyncClient mqttV5PublisherClient = mqttV5Publisher.getMqttClient();
            TuskMqttV5Callback4Paho tuskMqttV5Callback4Paho = mqttV5Publisher.getTuskMqttV5Callback4Paho();

            // The publisher is rebuilt only when it has both a client and a callback and the
            // client is disconnected.
            if (null != mqttV5PublisherClient && !mqttV5PublisherClient.isConnected() && null != tuskMqttV5Callback4Paho) {
                tuskMqttV5Callback4Paho.stopThread();
                // A random suffix is added, so the publisher gets a new client id on every
                // reconnect, unlike the topic clients.
                String clientId = "publisher_client_v5" + CodeUtil.generate15UUID();
                mqttV5PublisherClient = new MqttAsyncClient("ssl://" + mqttConfig.getHost() + ":" + mqttConfig.getPort(), clientId);
                mqttV5Publisher.setMqttClient(mqttV5PublisherClient);

                // The publisher's callback is built with a null topic.
                tuskMqttV5Callback4Paho = new TuskMqttV5Callback4Paho(mqttV5PublisherClient, null, clientId);
                tuskMqttV5Callback4Paho.start();

                mqttV5Publisher.setTuskMqttV5Callback4Paho(tuskMqttV5Callback4Paho);

                log.debug("[MQTT][RECONNECT] publisher");
            }
        } catch (Exception e) {
            LoggerUtil.logError("autoReconnectMqtt", e);
        }
    }


}
