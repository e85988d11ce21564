package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.DeviceIT.message;
import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.post;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Devices over MQTT 5 (the TLS listener of mosquitto/mosquitto.conf), through the running program synced against
 * the Lothar stand-in (which lists 141 and 142). The test's own client plays the devices.
 */
class MqttIT {

    private static final String SSL = "src/main/resources/ssl/";
    /**
     * Holds [topic, payload] pairs of everything on device/#. receive drops the pairs that do not
     * match, so each wait only sees newer messages.
     */
    private static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<>();
    private static Mqtt5BlockingClient device;

    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
        char[] password = "rattletrap".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // A client certificate and a truststore for the TLS listener on 8883.
        try (FileInputStream k = new FileInputStream(SSL + "client.p12"); FileInputStream t = new FileInputStream(SSL + "truststore.p12")) {
            keys.load(k, password);
            trusted.load(t, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);

        device = MqttClient.builder().useMqttVersion5().identifier("MqttIT").serverHost("127.0.0.1").serverPort(8883)
                .sslConfig().keyManagerFactory(keyManagers).trustManagerFactory(trustManagers).applySslConfig()
                .simpleAuth().username("rattletrap").password(new String(password).getBytes(StandardCharsets.UTF_8)).applySimpleAuth()
                .buildBlocking();
        // Registered before connect and subscribe, so the first messages are already queued.
        device.toAsync().publishes(MqttGlobalPublishFilter.ALL, publish ->
                RECEIVED.add(new String[]{publish.getTopic().toString(), new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8)}));
        device.connect();
        // Covers the rsp and cmd topics the tests read. The test's own requests come back too and
        // are skipped by topic.
        device.subscribeWith().topicFilter("device/#").send();
    }

    @AfterAll
    static void stop() {
        device.disconnect();
    }

    @Test
    void registrationAndHeartbeatAreAnsweredOnTheDevicesRspTopics() throws Exception {
        JSONObject reply = register("141", "AGV", "APR");
        assertEquals("141", reply.getString("id"));
        // The URL comes from the program's configuration, not from the REG.
        assertEquals("https://127.0.0.1:8080/rattletrap/", reply.getString("map_opt_url"));

        publish("device/heartbeat/req", message("HEARTBEAT", "141", "AGV").fluentPut("hb_seq", 41));
        // Matched on hb_seq so an older heartbeat reply is not taken.
        JSONObject heartbeat = receive("device/heartbeat/141/rsp", "\"hb_seq\":41");
        assertNotNull(heartbeat, "no reply on device/heartbeat/141/rsp");
    }

    @Test
    void activityToAnMqttAgvArrivesOnItsCmdTopic() throws Exception {
        register("142", "AGV", "APR");
        publish("device/status/req", status("142", 1000));
        // The activity goes out on MQTT only once 142's status is known to have come over MQTT.
        waitFor("142's MQTT status", 10, () -> "mqtt".equals(robot("142").getString("protocol")));

        String request = message("MOVE", "142", "AGV").fluentPut("cmd_seq", "4242").toJSONString();
        // A name unique to this run, so the callback found belongs to this activity.
        String name = "go-" + System.currentTimeMillis();
        JSONObject activity = new JSONObject().fluentPut("deviceName", "142").fluentPut("deviceType", "APR")
                .fluentPut("uid", "142-GO").fluentPut("name", name).fluentPut("request", request)
                .fluentPut("response", "{\"x\":\"==4242\"}");
        assertEquals(200, JSON.parseObject(post("/rattletrap/doDeviceActivity", activity.toJSONString())).getIntValue("code"));

        assertNotNull(receive("device/142/cmd", "\"cmd_seq\":\"4242\""), "no command on device/142/cmd");
        publish("device/status/req", status("142", 4242).fluentPut("cmd_seq", "4242"));
        assertEquals("142", ActivityIT.waitForLotharCallback(name).getString("deviceName"));
    }

    @Test
    void platformAlarmReachesTheMqttAgvThroughTheGateway() throws Exception {
        register("141", "AGV", "APR");
        JSONObject alarm = message("ALARM", "141", "APR").fluentPut("deviceName", "141").fluentPut("deviceType", "APR")
                .fluentPut("rattletrap", "").fluentPut("alarm_info", JSON.parseArray("[{\"alarm_code\":\"RD0017\",\"args\":[\"late\"]}]"));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Published on the platform's exchange with the alarm routing key, as the platform
            // would send it.
            channel.basicPublish("device.req.topic", "device.alarm.req", null, alarm.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject platformAlarm = receive("device/141/cmd", "PLATFORM-ALARM");
        assertNotNull(platformAlarm, "no PLATFORM-ALARM on device/141/cmd");
        // Sent as the string "141", it arrives as the number 141.
        assertEquals(141, platformAlarm.get("id"));
        assertEquals("RD0017", platformAlarm.getString("alarm_code"));
        // The alarm's args arrive as alarms.
        assertEquals("late", platformAlarm.getJSONArray("alarms").getString(0));
    }

    @Test
    void mqtt5EndpointsConnectSubscribeAndReportTheClientState() throws Exception {
        String base = "/rattletrap/mqtt5/";
        String client = "mqtt5Client4Rattletrap";
        get(base + "connect/" + client);
        // The connect reply is not checked; the client state is polled until it connects.
        waitFor("the hivemq client to connect", 10, () -> state(client).equals("CONNECTED"));
        assertEquals(200, JSON.parseObject(get(base + "subscribe/" + client + "/MqttIT-status")).getIntValue("code"));

        register("141", "AGV", "APR");
        waitFor("a status on MqttIT-status to reach 141", 10, () -> {
            // Published again on every try, since the subscription may not be active yet.
            publish("MqttIT-status", status("141", 4141));
            return 4141 == robot("141").getIntValue("x");
        });
        get(base + "disconnect/" + client);
        waitFor("the hivemq client to disconnect", 10, () -> state(client).equals("DISCONNECTED"));
    }

    /** REG until the program's subscriber answers on device/reg/<id>/rsp (its clients connect in the background). */
    private static JSONObject register(String id, String devType, String type) throws Exception {
        JSONObject reg = message("REG", id, devType).fluentPut("version", "v4.5.0").fluentPut("devType", type).fluentPut("host", "127.0.0.1");
        // Up to 20 tries of 1 s each.
        for (int i = 0; i < 20; i++) {
            publish("device/reg/req", reg);
            JSONObject reply = receive("device/reg/" + id + "/rsp", "\"id\":\"" + id + "\"", 1);
            if (null != reply) {
                return reply;
            }
        }
        throw new AssertionError("no reply on device/reg/" + id + "/rsp");
    }

    private static JSONObject receive(String topic, String containing) throws InterruptedException {
        return receive(topic, containing, 10);
    }

    private static JSONObject receive(String topic, String containing, int seconds) throws InterruptedException {
        // Each poll waits only for the time left, so the whole wait stays within the given
        // seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (long left = seconds * 1000L; left > 0; left = end - System.currentTimeMillis()) {
            String[] message = RECEIVED.poll(left, TimeUnit.MILLISECONDS);
            if (null != message && message[0].equals(topic) && message[1].contains(containing)) {
                return JSON.parseObject(message[1]);
            }
        }
        return null;
    }

    private static void publish(String topic, JSONObject message) {
        device.publishWith().topic(topic).payload(message.toJSONString().getBytes(StandardCharsets.UTF_8)).send();
    }

    private static JSONObject status(String id, int x) {
        return message("STATUS", id, "AGV").fluentPut("z", 1).fluentPut("x", x).fluentPut("y", 2000).fluentPut("soc", 80)
                .fluentPut("stat", 0).fluentPut("theta", 0).fluentPut("agv_stat", 0).fluentPut("task_stat", 1).fluentPut("cmd_seq", 0);
    }

    private static JSONObject robot(String id) {
        try {
            JSONObject robot = JSON.parseObject(get("/rattletrap/getRobotInfo")).getJSONObject("data").getJSONObject(id);
            // An unknown device gives an empty object, so waits keep polling instead of failing.
            return null == robot ? new JSONObject() : robot;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String state(String client) {
        try {
            // Missing data reads as "null", and errors as "", so waits keep polling.
            return String.valueOf(JSON.parseObject(get("/rattletrap/mqtt5/getClientState/" + client)).get("data"));
        } catch (Exception e) {
            return "";
        }
    }
}
