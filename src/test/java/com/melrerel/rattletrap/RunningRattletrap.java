package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The program started once for all integration tests, as the README starts it (java -jar from the project root),
 * with the Lothar stand-in of stubs/ beside it and the local Redis (db 0, Paladin db 5) and RabbitMQ.
 */
public final class RunningRattletrap {

    public static final String BASE = "http://127.0.0.1:8080";
    public static final File LOG = new File("target/rattletrap-it.log");

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Map<Integer, RedisCommands<String, String>> REDIS = new HashMap<>();
    private static Process program;
    private static Process lothar;
    private static boolean synced;

    private RunningRattletrap() {
    }

    /**
     * Synchronized and idempotent, so test classes in one JVM share a single program.
     */
    public static synchronized void start() throws Exception {
        if (null != program) {
            return;
        }
        // Both databases are emptied before the start, so init results or alarms from an earlier
        // run cannot satisfy the waits below.
        redis(0).flushdb();
        redis(5).flushdb();
        declareAlarmExchange();
        lothar = new ProcessBuilder("python3", "stubs/lothar.py").redirectErrorStream(true)
                .redirectOutput(new File("target/lothar-it.log")).start();
        program = new ProcessBuilder("java", "-jar", "target/rattletrap-1.0.0.jar").redirectErrorStream(true)
                .redirectOutput(LOG).start();
        // The processes are stopped when the JVM exits rather than after a test class, because
        // every class shares them.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            program.destroy();
            lothar.destroy();
        }));
        // Connection errors while the program is booting count as "not yet".
        waitFor("the program's /ping", 120, () -> {
            try {
                return get("/ping").contains("pong");
            } catch (Exception e) {
                return false;
            }
        });
        // The program records each server's start result in the init_rattletrap hash. A missing
        // field reads as "null" and keeps the wait going.
        waitFor("UDP 6088 and WSS 6652 to be bound", 60, () -> List.of("UDP_SERVER_6088", "TCP_SERVER_6652").stream()
                .allMatch(server -> String.valueOf(redis(0).hget("init_rattletrap", server)).contains("\"code\":200")));
    }

    /** Starts the program and syncs it against the Lothar stand-in, with the README's command, once. */
    public static synchronized void startSynced() throws Exception {
        start();
        // start comes first, so a synced flag never outlives a program that is not running.
        if (synced) {
            return;
        }
        // A non-zero exit of the sync command fails the whole test class.
        Process sync = new ProcessBuilder("python3", "stubs/lothar.py", "sync").inheritIO().start();
        if (0 != sync.waitFor()) {
            throw new IllegalStateException("sync failed");
        }
        // This counts the "sync…" keys without checking their codes; SyncIT checks that each one
        // succeeded.
        waitFor("the six sync modules", 60, () -> redis(0).hkeys("init_rattletrap").stream()
                .filter(k -> k.startsWith("sync")).count() >= 6);
        // Set only after success, so a thrown failure lets the next caller retry.
        synced = true;
    }

    public static String get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The data of the program's reply to GET path, or an empty object when there is none. */
    public static JSONObject data(String path) {
        try {
            JSONObject data = JSON.parseObject(get(path)).getJSONObject("data");
            return null == data ? new JSONObject() : data;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The statuses of a device type as its status view shows them (deviceName -> status), or an empty object. */
    public static JSONObject deviceStatusMap(String deviceType) {
        try {
            // The reply is an array. Any missing link in
            // tusk_cmp_step.output_params.device_status_map throws and yields an empty object.
            JSONObject statusMap = JSON.parseArray(get("/rattletrap/liteFlow/business/executeGetDeviceStatusMapByDevType/" + deviceType))
                    .getJSONObject(0).getJSONObject("tusk_cmp_step").getJSONObject("output_params").getJSONObject("device_status_map");
            return null == statusMap ? new JSONObject() : statusMap;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** One device's status in its type's status view, or an empty object. */
    public static JSONObject deviceStatus(String deviceType, String deviceName) {
        JSONObject status = deviceStatusMap(deviceType).getJSONObject(deviceName);
        return null == status ? new JSONObject() : status;
    }

    public static String post(String path, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static JSONArray stubReceived() throws Exception {
        HttpClient insecure = HttpClient.newBuilder().sslContext(trustAll()).build();
        return JSON.parseArray(insecure.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:7095/stub/received")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Sends one UDP message from the given socket to port 6088 and returns the reply, or null when none comes. */
    public static JSONObject udp(DatagramSocket socket, JSONObject message, int timeoutMs) throws Exception {
        byte[] data = message.toJSONString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 6088));
        return receive(socket, timeoutMs);
    }

    /** The next datagram that arrives on the socket, as JSON, or null when none comes in time. */
    public static JSONObject receive(DatagramSocket socket, int timeoutMs) throws Exception {
        // The timeout stays on the socket for later calls as well.
        socket.setSoTimeout(timeoutMs);
        // Replies longer than 8192 bytes are cut off, and the parse then fails.
        byte[] buffer = new byte[8192];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return JSON.parseObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
    }

    public static synchronized RedisCommands<String, String> redis(int db) {
        // One synchronous connection per database, cached for the whole JVM. The lock is needed
        // because the map is a plain HashMap.
        return REDIS.computeIfAbsent(db, d -> RedisClient.create("redis://127.0.0.1:6379/" + d).connect().sync());
    }

    public static SSLContext trustAll() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, null);
        return context;
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The multiplication uses 1000L so a large number of seconds does not overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so a condition true on the last poll still
        // passes. Polling is every 250 ms, so a timeout can overrun by one sleep plus one check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(250);
        }
    }

    /** alarm.topic is the platform's exchange; Rattletrap publishes to it but does not declare it. */
    private static void declareAlarmExchange() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDeclare("alarm.topic", "topic");
        }
    }
}
