package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.data;
import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.post;
import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.stubReceived;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Device activities through the running program: the AGV stand-ins 111 and 112 and the charger 1001
 * (stubs/device.py), the TCP device TCP01 and the HTTP device HTTP01 (stubs/field_device.py); 113 is played
 * over UDP by the test itself. Paladin's Redis is database 5.
 */
class ActivityIT {

    private static final List<Process> STAND_INS = new ArrayList<>();
    private static final String TASK_EXCHANGE = "exchange.task.lothar.topic";

    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
        standIn("111", "stubs/device.py", "--id", "111", "--type", "AGV", "--interval", "0.5");
        standIn("112", "stubs/device.py", "--id", "112", "--type", "AGV", "--interval", "0.5");
        standIn("1001", "stubs/device.py", "--id", "1001", "--type", "CHG", "--interval", "0.5");
        standIn("HTTP01", "stubs/field_device.py", "http", "--id", "HTTP01", "--port", "16101", "--state", "{\"light\":\"off\"}");
        standIn("TCP01", "stubs/field_device.py", "tcp", "--id", "TCP01", "--port", "16102", "--state", "{\"belt\":\"stop\"}");
        // what Paladin keeps in its Redis: the charger's map point, a carrier and the tasks it follows
        redis(5).hset("lothar:map_data", "3000_4000_1", "{\"dataCode\":\"CHG-1001\"}");
        // Carrier "1" matches the carrierId that paladin() puts in every task detail.
        redis(5).hset("carrier", "1", "{\"height\":150}");
        redis(5).hset("paladin:lothar_task", "T-112", "{\"monitorTask\":false}");
        waitFor("111, 112 and 1001 reporting", 20, () -> robot("111") != null && robot("112") != null
                && data("/rattletrap/getChargeInfo").containsKey("1001"));
    }

    @AfterAll
    static void stop() {
        STAND_INS.forEach(Process::destroy);
    }

    @Test
    void legoMoveReachesTheAgvIsRefusedASecondTimeWhileBusyAndIsCalledBackThroughLothar() throws Exception {
        // A millisecond-based name keeps this run's callback apart from earlier ones still
        // recorded by the stub.
        String name = "move-" + System.currentTimeMillis();
        JSONObject activity = lego("111", "APR", name, name, "{\"cmd_seq\":\"" + name + "\",\"cmd\":{\"type\":\"MOVE\",\"info\":[{\"x\":5000,\"y\":6000,\"z\":1}]}}",
                "{\"x\":\"==5000\",\"y\":\"==6000\"}", 30);
        assertEquals(200, JSON.parseObject(post("/rattletrap/doDeviceActivity", activity.toJSONString())).getIntValue("code"));
        // Same activity under another uid while 111 is still busy: must be refused with code 500.
        JSONObject second = JSON.parseObject(post("/rattletrap/doDeviceActivity", activity.fluentPut("uid", name + "-2").toJSONString()));
        assertEquals(500, second.getIntValue("code"));
        assertTrue(second.getString("msg").contains("already has device activity"), second.getString("msg"));

        // The robot position is read only after the callback, when the move has completed.
        JSONObject callback = waitForLotharCallback(name);
        assertEquals("111", callback.getString("deviceName"));
        assertEquals(5000, robot("111").getIntValue("x"));
        assertEquals(6000, robot("111").getIntValue("y"));
        assertTrue(log("111").contains("\"msg_type\":\"MOVE\""));
    }

    @Test
    void paladinChargeReachesTheAgvAndIsCalledBackOnTheTaskExchangeAndResetClearsIt() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Declared here too, so the binding works even if the program has not declared the
            // exchange yet.
            channel.exchangeDeclare(TASK_EXCHANGE, "topic");
            // A server-named, exclusive, auto-delete queue that lives only as long as this
            // connection.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, TASK_EXCHANGE, "task.callback");

            String seq = String.valueOf(System.currentTimeMillis());
            // Completes when the AGV reports this cmd_seq with agv_stat 13.
            JSONObject activity = paladin("112", "CHARGE", seq, "T-112", "{\"x\":3000,\"y\":4000,\"z\":1}",
                    "{\"cmd_seq\":\"=='" + seq + "'\",\"agv_stat\":\"==13\"}");
            // Writing into Paladin's paladin:device:activity hash is how the activity is handed
            // over; it must show up right away through getDeviceActivity.
            redis(5).hset("paladin:device:activity", "112", activity.toJSONString());
            assertEquals(activity.getString("uid"), data("/rattletrap/getDeviceActivity?deviceName=112&deviceType=APR").getString("uid"));

            waitFor("112 charging", 15, () -> null != robot("112") && 13 == robot("112").getIntValue("agv_stat"));
            AtomicReference<GetResponse> published = new AtomicReference<>();
            waitFor("the callback on " + TASK_EXCHANGE, 15, () -> {
                try {
                    // basicGet returns null while the queue is empty; compareAndSet keeps the
                    // first message, and auto-ack removes it from the queue.
                    published.compareAndSet(null, channel.basicGet(queue, true));
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so they are wrapped.
                    throw new IllegalStateException(e);
                }
                return null != published.get();
            });
            JSONObject callback = JSON.parseObject(new String(published.get().getBody(), StandardCharsets.UTF_8));
            assertEquals("T-112", callback.getString("taskId"));
            assertEquals("TD-" + seq, callback.getString("taskDetailId"));
            assertEquals("112", callback.getString("agvNo"));
            assertEquals(seq, callback.getString("cmdSeq"));
            assertEquals("COMPLETED", callback.getString("status"));
            // the publisher confirm marks the task detail as called back
            waitFor("the confirmed callback", 10, () -> String.valueOf(
                    redis(0).hget("rattletrap:lothar:task:state:APR", "112")).contains("CALLBACK"));
        }
        assertTrue(log("112").contains("\"chg_id\":1001"), "charger info in the CHARGE command");

        assertEquals(200, JSON.parseObject(get("/rattletrap/resetDeviceActivity?deviceType=APR&deviceName=112")).getIntValue("code"));
        // Reset also clears the activity from Paladin's hash.
        assertNull(redis(5).hget("paladin:device:activity", "112"));
    }

    @Test
    void scanTrayCodeCompletesOnTheAgvsTrayIdFeedback() throws Exception {
        String seq = String.valueOf(System.currentTimeMillis());
        // Only cmd_seq is required, so the AGV's TRAY-ID-FB feedback is what completes the scan.
        JSONObject activity = paladin("112", "SCAN-TRAY-CODE", seq, "T-112", "{\"x\":1000,\"y\":2000,\"z\":1}",
                "{\"cmd_seq\":\"=='" + seq + "'\"}");
        redis(5).hset("paladin:device:activity", "112", activity.toJSONString());

        // CALLBACK is accepted as well, since the state may already have moved past COMPLETED when
        // it is polled.
        waitFor("the scan completed", 15, () -> String.valueOf(redis(0).hget("rattletrap:device:activity:state:APR:112",
                activity.getString("uid"))).matches(".*\"status\":\"(COMPLETED|CALLBACK)\".*"));
        assertTrue(log("112").contains("\"msg_type\":\"SCAN-TRAY-CODE\""));
        // The acknowledgement must carry the numeric id 112, not the string "112".
        waitFor("the feedback acknowledged to 112", 5, () -> received("112").anyMatch(m ->
                "TRAY-ID-FB".equals(m.getString("msg_type")) && Integer.valueOf(112).equals(m.get("id"))));
        get("/rattletrap/resetDeviceActivity?deviceType=APR&deviceName=112");
    }

    @Test
    void agvActivityNotCompletedWithinItsExecutionTimeoutRaisesRd0017WhichReachesTheAgvAsPlatformAlarm() throws Exception {
        String seq = String.valueOf(System.currentTimeMillis());
        // The expected cmd_seq 'never' can never match, and executionTimeout 1 makes the timeout
        // fire almost at once.
        redis(5).hset("paladin:device:activity", "111", paladin("111", "MOVE", seq, "T-111", "{\"x\":7000,\"y\":8000,\"z\":1}",
                "{\"cmd_seq\":\"=='never'\"}").fluentPut("executionTimeout", 1).toJSONString());
        // Reset in finally so 111 is left free for the other tests, whatever their order.
        try {
            waitFor("RD0017 in a PLATFORM-ALARM to 111", 15, () -> received("111").anyMatch(m ->
                    "PLATFORM-ALARM".equals(m.getString("msg_type")) && "RD0017".equals(m.getString("alarm_code"))));
            assertTrue(String.valueOf(redis(0).hget("rattletrap:device:alarm:rattletrap:APR", "111")).contains("RD0017"));
        } finally {
            get("/rattletrap/resetDeviceActivity?deviceType=APR&deviceName=111");
        }
    }

    @Test
    void tcpActivityReachesTheDeviceOverItsConnectionAndCompletesFromItsStatus() throws Exception {
        String name = "run-" + System.currentTimeMillis();
        JSONObject activity = lego("TCP01", "OTHERS", "TCP01-RUN", name, "{\"id\":\"TCP01\",\"belt\":\"run\"}", "{\"belt\":\"=='run'\"}", 30);
        // Retried until accepted: TCP01 may still be busy or not yet connected, and postQuietly
        // turns a failed request into "{}", whose code reads as 0.
        waitFor("TCP01 free", 15, () -> 200 == JSON.parseObject(postQuietly(activity)).getIntValue("code"));

        JSONObject callback = waitForLotharCallback(name);
        assertEquals("TCP01", callback.getString("deviceName"));
        assertTrue(log("TCP01").contains("\"belt\":\"run\""), log("TCP01"));
    }

    @Test
    void httpActivityIsPostedToTheDeviceUrlAndCompletesFromItsReply() throws Exception {
        String name = "on-" + System.currentTimeMillis();
        JSONObject activity = lego("HTTP01", "OTHERS", "HTTP01-ON", name, "{\"light\":\"on\"}", "{\"light\":\"=='on'\"}", 30)
                .fluentPut("protocol", "http").fluentPut("url", "http://127.0.0.1:16101/light").fluentPut("method", "POST");
        assertEquals(200, JSON.parseObject(post("/rattletrap/doDeviceActivity", activity.toJSONString())).getIntValue("code"));

        JSONObject callback = waitForLotharCallback(name);
        assertEquals("HTTP01", callback.getString("deviceName"));
        JSONArray received = JSON.parseArray(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:16101/stub/received")).build(), HttpResponse.BodyHandlers.ofString()).body());
        // The last recorded request is the one from this test.
        JSONObject request = received.getJSONObject(received.size() - 1);
        assertEquals("POST", request.getString("method"));
        assertEquals("/light", request.getString("path"));
        assertEquals("on", request.getJSONObject("body").getString("light"));
    }

    @Test
    void eachAgvCommandTypePutsItsRequestOnTheWire() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            assertNotNull(udp(agv, message("REG", "113").fluentPut("version", "v4.5.0").fluentPut("devType", "APR")
                    .fluentPut("host", "127.0.0.1"), 5000));
            String point = "{\"x\":3000,\"y\":4000,\"z\":1,\"tDir\":90}";
            JSONObject tray = new JSONObject().fluentPut("lift_bottom", 10).fluentPut("do_height", 100);
            JSONObject charger = new JSONObject().fluentPut("chg_ip", "127.0.0.1").fluentPut("chg_id", 1001).fluentPut("chg_port", 9000);
            Object[][] cases = {
                    {"MOVE", new JSONObject()},
                    {"CHARGE", new JSONObject().fluentPut("chg_info", charger)},
                    {"GET-TRAY", new JSONObject().fluentPut("tray_info", tray).fluentPut("no_scan", 0).fluentPut("op_mode", 0)},
                    {"PUT-TRAY", new JSONObject().fluentPut("tray_info", tray).fluentPut("no_scan", 0).fluentPut("op_mode", 0)},
                    {"SCAN-TRAY-CODE", new JSONObject().fluentPut("tray_info", tray).fluentPut("no_scan", 0)},
                    {"PAUSE", new JSONObject()},
                    {"RESUME", new JSONObject()},
                    {"CANCEL", new JSONObject()},
                    {"ROTATE", new JSONObject()},
                    {"SWITCH-MAP", new JSONObject()},
            };
            for (Object[] c : cases) {
                String type = (String) c[0];
                // Before each case, 113 sends a heartbeat and a status with agv_stat 0 and cmd_seq
                // "0", so it is known and not running the previous command.
                udp(agv, message("HEARTBEAT", "113").fluentPut("hb_seq", 1), 200);
                udp(agv, message("STATUS", "113").fluentPut("z", 1).fluentPut("x", 0).fluentPut("y", 0).fluentPut("soc", 90)
                        .fluentPut("theta", 0).fluentPut("agv_stat", 0).fluentPut("task_stat", 1).fluentPut("cmd_seq", "0"), 200);
                // A fresh cmd_seq per case; receive matches on type and cmd_seq, so replies to
                // earlier cases are skipped.
                String seq = String.valueOf(System.currentTimeMillis());
                redis(5).hset("paladin:device:activity", "113", paladin("113", type, seq, "T-113", point,
                        "{\"cmd_seq\":\"=='" + seq + "'\"}").toJSONString());
                JSONObject command = receive(agv, type, seq);
                assertNotNull(command, "no " + type + " command");
                assertEquals("AGV", command.getString("dev_type"), type);
                // task_list holds the one cmd.info entry: its type, its point (dir from tDir) and what the command type adds
                JSONObject expected = ((JSONObject) c[1]).fluentPut("type", type)
                        .fluentPut("task_pos", JSON.parseObject("{\"x\":3000,\"y\":4000,\"z\":1,\"dir\":90}"));
                assertEquals(List.of(expected), command.getJSONArray("task_list"), type + " in " + command);
            }
        }
        get("/rattletrap/resetDeviceActivity?deviceType=APR&deviceName=113");
    }

    @Test
    void resetCapabilityStoresTheCapabilityItClears() throws Exception {
        String key = "rattletrap:device:monitor:activity:APR:113:lift";
        // "@type" lets the JSON be read back as RattletrapDeviceActivity.
        redis(0).hset(key, "113", "{\"@type\":\"com.melrerel.rattletrap.core.RattletrapDeviceActivity\",\"deviceName\":\"113\","
                + "\"deviceType\":\"APR\",\"capabilities\":{\"lift\":true,\"move\":true}}");
        // Only the named capability is cleared; "move" must stay true.
        assertEquals(200, JSON.parseObject(get("/rattletrap/resetCapability/APR/113/lift")).getIntValue("code"));
        JSONObject capabilities = JSON.parseObject(redis(0).hget(key, "113")).getJSONObject("capabilities");
        assertFalse(capabilities.getBooleanValue("lift"));
        assertTrue(capabilities.getBooleanValue("move"));
    }

    /** The next command of this type and cmd_seq that arrives within 10 s, or null. */
    private static JSONObject receive(DatagramSocket socket, String type, String seq) throws Exception {
        // Overall deadline of 10 s; the 1 s socket timeout wakes the loop so the deadline is
        // checked even when nothing arrives.
        long end = System.currentTimeMillis() + 10_000;
        // Datagrams longer than 8192 bytes are cut off and would fail to parse.
        byte[] buffer = new byte[8192];
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout(1000);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // Only getLength() bytes are decoded, because the buffer is reused and may still hold
            // bytes from a longer packet.
            JSONObject json = JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (type.equals(json.getString("msg_type")) && seq.equals(json.getString("cmd_seq"))) {
                return json;
            }
        }
        return null;
    }

    /** An activity as Lego posts it: uid names the configured activity (its protocol), name tells this one apart. */
    private static JSONObject lego(String device, String type, String uid, String name, String request, String response, int timeout) {
        return new JSONObject().fluentPut("deviceName", device).fluentPut("deviceType", type).fluentPut("uid", uid)
                .fluentPut("name", name).fluentPut("request", request).fluentPut("response", response)
                .fluentPut("executionTimeout", timeout);
    }

    /** An activity as Paladin writes it to paladin:device:activity, with its task detail. */
    private static JSONObject paladin(String name, String type, String seq, String taskId, String point, String response) {
        // The point plus its action becomes the single cmd.info entry, e.g.
        // {"x":3000,"y":4000,"z":1,"action":"CHARGE"}.
        JSONObject info = JSON.parseObject(point).fluentPut("action", type);
        JSONObject request = new JSONObject().fluentPut("cmd_seq", seq)
                .fluentPut("cmd", new JSONObject().fluentPut("type", type).fluentPut("info", List.of(info)));
        // The callback is checked for taskDetailId "TD-" + seq; dest fields copy the point.
        JSONObject detail = new JSONObject().fluentPut("taskDetailId", "TD-" + seq).fluentPut("idx", 0).fluentPut("action", type)
                .fluentPut("actions", List.of(type)).fluentPut("destX", info.get("x")).fluentPut("destY", info.get("y"))
                .fluentPut("destZ", info.get("z")).fluentPut("carrierId", "1").fluentPut("liftBottom", 10).fluentPut("doHeight", 100)
                .fluentPut("noScan", 0);
        // uid and uuid are both "P-" + seq, so each call makes a distinct activity.
        return new JSONObject().fluentPut("deviceName", name).fluentPut("deviceType", "APR").fluentPut("uid", "P-" + seq)
                .fluentPut("uuid", "P-" + seq).fluentPut("cmd_seq", seq).fluentPut("serviceId", 2).fluentPut("source", "paladin")
                .fluentPut("name", type).fluentPut("status", "CREATED").fluentPut("taskId", taskId).fluentPut("carrierType", 1)
                .fluentPut("request", request.toJSONString()).fluentPut("response", response).fluentPut("executionTimeout", 30)
                .fluentPut("taskLotharDetailDto", detail);
    }

    /**
     * Returns the callback body for this name, or null if none arrives before waitFor's timeout.
     */
    static JSONObject waitForLotharCallback(String name) throws InterruptedException {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        waitFor("Lothar's callbackDeviceActivity of " + name, 20, () -> {
            try {
                // Every recorded request is scanned, so the last match wins; a failed read counts
                // as "not yet".
                for (Object o : stubReceived()) {
                    JSONObject r = (JSONObject) o;
                    if ("/rattletrap/callbackDeviceActivity".equals(r.getString("path")) && name.equals(r.getJSONObject("body").getString("name"))) {
                        found.set(r.getJSONObject("body"));
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return null != found.get();
        });
        return found.get();
    }

    private static String postQuietly(JSONObject activity) {
        try {
            return post("/rattletrap/doDeviceActivity", activity.toJSONString());
        } catch (Exception e) {
            return "{}";
        }
    }

    private static void standIn(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3"));
        command.addAll(List.of(args));
        // stdout and stderr go to one log file, which log() and received() read.
        STAND_INS.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logFile(name)).start());
    }

    private static File logFile(String name) {
        // e.g. target/activity-111-it.log.
        return new File("target/activity-" + name + "-it.log");
    }

    private static String log(String name) throws Exception {
        return Files.readString(logFile(name).toPath());
    }

    /** The messages that a stand-in received, as it logs them ("<< host:port message", which may share its line with a ">> TYPE"). */
    private static Stream<JSONObject> received(String name) {
        try {
            // JSON from the first '{' after "<< " to the last '}', so a ">> TYPE" before it on the
            // same line is dropped.
            return Files.readAllLines(logFile(name).toPath()).stream().filter(line -> line.contains("<< ") && line.contains("{"))
                    .map(line -> JSON.parseObject(line.substring(line.indexOf('{', line.indexOf("<< ")), line.lastIndexOf('}') + 1)));
        } catch (IOException e) {
            // A log that cannot be read yields no messages, so waitFor keeps polling.
            return Stream.empty();
        }
    }

    private static JSONObject message(String type, String id) {
        return new JSONObject().fluentPut("msg_type", type).fluentPut("id", id).fluentPut("dev_type", "AGV");
    }

    private static JSONObject robot(String name) {
        // null until the device has reported to the program.
        return data("/rattletrap/getRobotInfo").getJSONObject(name);
    }
}
