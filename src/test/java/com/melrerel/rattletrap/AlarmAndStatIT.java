package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.DatagramSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Alarm reports on the platform's exchange alarm.topic and statistics in InfluxDB (127.0.0.1:8086), through the
 * running program synced against the Lothar stand-in (which lists 131 and 132). The database db_lothar is the
 * platform's: the test creates it.
 */
class AlarmAndStatIT {

    /**
     * Eliminations come on every key except report.generate.third.
     */
    private static final List<String> GENERATION_KEYS = List.of("report.apr", "report.third", "report.generate.third", "report.lothar");
    private static final List<String> ELIMINATION_KEYS = List.of("report.apr", "report.third", "report.lothar");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Messages are removed from the queue as they are read, so every report read so far is kept
     * here and later lookups search it all.
     */
    private static final Map<String, List<JSONObject>> REPORTS = new HashMap<>();
    private static Connection connection;
    private static Channel channel;
    private static String queue;

    @BeforeAll
    static void start() throws Exception {
        // InfluxDB's query endpoint only accepts CREATE through POST. The database must exist
        // before the program starts writing.
        influx("POST", "CREATE DATABASE db_lothar");
        RunningRattletrap.startSynced();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        connection = factory.newConnection();
        channel = connection.createChannel();
        // A server-named, exclusive, auto-delete queue. Only reports published after this binding
        // are seen.
        queue = channel.queueDeclare().getQueue();
        // "#" matches any number of words, so every report.* key lands in this queue.
        channel.queueBind(queue, "alarm.topic", "report.#");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
    }

    @Test
    void deviceAlarmIsReportedOnceAsGenerationAndAsEliminationOnceTheAgvNoLongerReportsIt() throws Exception {
        Map<String, JSONObject> generated;
        try (DatagramSocket agv = new DatagramSocket()) {
            // The alarm is sent only after the registration has been answered.
            assertNotNull(udp(agv, DeviceIT.reg("131", "AGV", "APR"), 5000));
            udp(agv, DeviceIT.message("ALARM", "131", "AGV")
                    .fluentPut("alarm_info", JSON.parseArray("[{\"alarm_code\":\"A3101\",\"grade\":2,\"args\":[]}]")), 200);
            // report_type 1 is the generation and 0 the elimination.
            generated = reports("A3101", 1, GENERATION_KEYS);
            assertEquals("131", generated.get("report.apr").getString("deviceName"));

            // Waiting 6 s covers a later reporting round. A second report on any key would then
            // fail reports() with "more than one".
            Thread.sleep(6000);
            assertEquals(generated, reports("A3101", 1, GENERATION_KEYS), "reported again on the next round");

            // An empty alarm_info means the AGV no longer reports A3101.
            udp(agv, DeviceIT.message("ALARM", "131", "AGV").fluentPut("alarm_info", List.of()), 200);
        }
        assertEliminationOf(generated, "A3101");
        waitFor("131's report status to be dropped", 10, () ->
                redis(0).keys("rattletrap:device:alarmReportStatus:*131").isEmpty());
    }

    @Test
    void statusOfTheDevicesIsWrittenToInfluxDb() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            assertNotNull(udp(agv, DeviceIT.reg("132", "AGV", "APR"), 5000));
            udp(agv, DeviceIT.agvStatus("132"), 200);
        }
        // 2: the service id of the Paladin that serves map z 1 (lothar.json)
        for (String measurement : List.of("status_apr_2", "status_device_2")) {
            waitFor("132 in " + measurement, 15, () -> {
                try {
                    // The data field is a JSON string inside InfluxDB's JSON reply, so its quotes
                    // appear escaped. Only points from the last 10 s count.
                    return influx("GET", "SELECT data FROM " + measurement + " WHERE time > now() - 10s").contains("\\\"deviceName\\\":\\\"132\\\"");
                } catch (Exception e) {
                    // A failed query just means "not yet", and the wait goes on.
                    return false;
                }
            });
        }
    }

    /** InfluxDB stops answering: the influxd listening on 8086 is paused (SIGSTOP) and resumed (SIGCONT). */
    @Test
    void influxDbThatDoesNotAnswerRaisesServiceAlarmLs0010UntilItAnswersAgain() throws Exception {
        // Lists TCP listeners on 8086 with their process and no header line. The pid appears only
        // if this user may see that process.
        Process ss = new ProcessBuilder("ss", "-ltnpH", "sport = :8086").start();
        Matcher pid = Pattern.compile("pid=(\\d+)").matcher(new String(ss.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(pid.find(), "no process listens on 8086");
        Map<String, JSONObject> generated;
        try {
            // A stopped process keeps its port open, so requests hang instead of being refused.
            assertEquals(0, new ProcessBuilder("kill", "-STOP", pid.group(1)).start().waitFor());
            generated = reports("LS0010", 1, GENERATION_KEYS);
            assertNotNull(redis(0).hget("rattletrap:tuskService:alarm", "LS0010"));
            // While InfluxDB does not answer, INFLUX_CONNECTION in init_rattletrap holds a code
            // 500 reply.
            assertTrue(redis(0).hget("init_rattletrap", "INFLUX_CONNECTION").contains("\"code\":500"));
        } finally {
            // This always runs, so InfluxDB is not left frozen for the other tests.
            new ProcessBuilder("kill", "-CONT", pid.group(1)).start().waitFor();
        }
        assertEliminationOf(generated, "LS0010");
        waitFor("LS0010 to be dropped", 10, () -> null == redis(0).hget("rattletrap:tuskService:alarm", "LS0010"));
    }

    /** The elimination carries the uid of the generation on each key. */
    private static void assertEliminationOf(Map<String, JSONObject> generated, String code) throws Exception {
        Map<String, JSONObject> eliminated = reports(code, 0, ELIMINATION_KEYS);
        for (String key : ELIMINATION_KEYS) {
            assertEquals(uid(generated.get(key)), uid(eliminated.get(key)), key);
        }
    }

    /** Waits up to 70 s for a report of the code and report type on each key; there must be only one on each. */
    private static Map<String, JSONObject> reports(String code, int reportType, List<String> keys) throws Exception {
        // Only the first alarm_info entry of a report is checked.
        Predicate<JSONObject> wanted = report -> code.equals(info(report).getString("alarm_code"))
                && reportType == info(report).getIntValue("report_type");
        Map<String, JSONObject> found = new HashMap<>();
        waitFor(code + " reports of type " + reportType + " on " + keys, 70, () -> {
            try {
                // Drains the queue. With autoAck, each message is delivered only once.
                for (GetResponse response; null != (response = channel.basicGet(queue, true)); ) {
                    REPORTS.computeIfAbsent(response.getEnvelope().getRoutingKey(), k -> new ArrayList<>())
                            .add(JSON.parseObject(new String(response.getBody(), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            REPORTS.forEach((key, list) -> list.stream().filter(wanted).forEach(report -> {
                // A report matched on an earlier poll is the same object and passes. A second,
                // different match on the same key fails at once.
                assertTrue(!found.containsKey(key) || found.get(key) == report, "more than one on " + key);
                found.put(key, report);
            }));
            // Reports on keys outside the list are kept in found but are not needed to finish.
            return found.keySet().containsAll(keys);
        });
        return found;
    }

    private static String uid(JSONObject report) {
        return info(report).getString("uid");
    }

    private static JSONObject info(JSONObject report) {
        return report.getJSONArray("alarm_info").getJSONObject(0);
    }

    private static String influx(String method, String query) throws Exception {
        // The query is URL-encoded, and every query runs against db_lothar.
        URI uri = URI.create("http://127.0.0.1:8086/query?db=db_lothar&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
        return HTTP.send(HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
