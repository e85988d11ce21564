package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.DatagramSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The live device status the front end (Hyjal) follows over WSS 6652 /deviceInfo, its REST views and an SVG view,
 * with 121 registered on map 1 (z 1) with an alarm.
 */
class DeviceStatusViewIT {

    /**
     * Runs once for all tests. The REG must be answered; the status and alarm only wait briefly,
     * and their replies are not checked.
     */
    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
        try (DatagramSocket agv = new DatagramSocket()) {
            assertNotNull(udp(agv, DeviceIT.reg("121", "AGV", "APR"), 5000));
            udp(agv, DeviceIT.agvStatus("121"), 300);
            udp(agv, DeviceIT.message("ALARM", "121", "AGV").fluentPut("alarm_info",
                    JSON.parseArray("[{\"alarm_code\":\"RD0021\",\"grade\":2,\"args\":[]}]")), 300);
        }
    }

    @Test
    void subscriptionToAMapIsPushedAgainAndAgain() throws Exception {
        // One subscription keeps pushing: three frames arrive in a row without sending again, each
        // with 121.
        try (Hyjal hyjal = new Hyjal()) {
            hyjal.send("device_status_map_1");
            for (int i = 0; i < 3; i++) {
                JSONObject push = hyjal.next();
                assertEquals("device_status_map_1", push.getString("request"));
                assertEquals("121", named(push.getJSONObject("map").getJSONArray("APR"), "121").getString("id"));
            }
        }
        // A map with no devices still answers, with an empty map rather than no frame.
        try (Hyjal hyjal = new Hyjal()) {
            hyjal.send("device_status_map_9");
            assertTrue(hyjal.next().getJSONObject("map").isEmpty(), "a map without devices");
        }
    }

    @Test
    void oneOffQueriesAnswerWithTheDevicesTheyName() throws Exception {
        try (Hyjal hyjal = new Hyjal()) {
            hyjal.send("device_status_type_APR");
            JSONObject byType = named(hyjal.next().getJSONObject("map").getJSONArray("APR"), "121");
            assertEquals("v4.5.0", byType.getString("version"), "registration");
            assertTrue(byType.getString("alarm_info").contains("RD0021"), "alarms");

            // The query reads map_id_<map>_<type>_<name>; its answer holds one object under the
            // type, not an array.
            hyjal.send("device_status_map_id_1_APR_121");
            JSONObject single = hyjal.next().getJSONObject("map").getJSONObject("APR");
            assertEquals("121", single.getString("deviceName"));
            assertTrue(single.getString("alarm_info").contains("RD0021"));
            assertNotNull(single.getJSONObject("task"), "activity");

            // A JSON object of type to names answers only for the names listed.
            hyjal.send("{\"APR\":[\"121\"]}");
            JSONArray byNames = hyjal.next().getJSONObject("map").getJSONArray("APR");
            assertEquals(1, byNames.size());
            assertEquals("121", byNames.getJSONObject(0).getString("deviceName"));
        }
    }

    @Test
    void restViewRunsTheMapChainWithTheDevice() throws Exception {
        // The reply is the list of chain steps. The device map is in the output of the named node,
        // keyed type:subtype:name.
        JSONArray steps = JSON.parseArray(get("/rattletrap/liteFlow/business/executeGetDeviceStatus/1"));
        JSONObject statuses = steps.stream().map(s -> (JSONObject) s)
                .filter(s -> "getDeviceStatusMapByTuskServiceIdCmp".equals(s.getString("nodeId"))).findFirst().orElseThrow()
                .getJSONObject("tusk_cmp_step").getJSONObject("output_params").getJSONObject("device_status_map");
        assertEquals("121", statuses.getJSONObject("ROBOT:APR:121").getString("deviceName"));
    }

    @Test
    void svgMarksEveryStepOfTheChainRun() throws Exception {
        String svg = get("/rattletrap/liteFlow/getDeviceStatus/1");
        assertTrue(svg.contains("<svg"), svg);
        // Each rect is one step, and green fill marks a step that ran. The count of 8 must follow
        // any change to the chain's nodes.
        Matcher rect = Pattern.compile("<rect[^>]*>").matcher(svg);
        int rects = 0;
        while (rect.find()) {
            rects++;
            assertTrue(rect.group().contains("fill=\"#00ff00\""), rect.group());
        }
        assertEquals(8, rects, "start, the six nodes of pushHyjalDeviceStatusByMapIdChainLoader, end");
    }

    /**
     * Fails with the whole array in the message, so a missing device shows what was there.
     */
    private static JSONObject named(JSONArray devices, String name) {
        assertNotNull(devices, "no devices of the type");
        return devices.stream().map(d -> (JSONObject) d).filter(d -> name.equals(d.getString("deviceName")))
                .findFirst().orElseThrow(() -> new AssertionError(name + " not in " + devices));
    }

    /** The front end: a WSS client of /deviceInfo. */
    private static final class Hyjal implements WebSocket.Listener, AutoCloseable {
        /**
         * Whole messages only; partial collects the pieces of a message until its last one
         * arrives.
         */
        private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;

        Hyjal() throws Exception {
            socket = HttpClient.newBuilder().sslContext(RunningRattletrap.trustAll()).build().newWebSocketBuilder()
                    .buildAsync(URI.create("wss://127.0.0.1:6652/deviceInfo"), this).get(10, TimeUnit.SECONDS);
        }

        void send(String text) {
            socket.sendText(text, true).join();
        }

        JSONObject next() throws InterruptedException {
            String frame = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame, "no frame within 10 s");
            return JSON.parseObject(frame);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                frames.add(partial.toString());
                partial.setLength(0);
            }
            // Without asking for one more, the listener would get no further messages.
            webSocket.request(1);
            return null;
        }

        @Override
        public void close() {
            // Abort rather than a closing handshake, so the test does not wait for the server to
            // answer.
            socket.abort();
        }
    }
}
