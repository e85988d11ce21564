package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.data;
import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Devices over UDP 6088, through the running program synced against the Lothar stand-in (which lists 101,
 * 102 and the charger 1001).
 */
class DeviceIT {

    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
    }

    @Test
    void registrationIsAnsweredOnceLotharAcceptsTheDevice() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            // 101 is listed by Lothar, so its registration is answered.
            JSONObject reply = udp(agv, reg("101", "AGV", "APR"), 5000);
            assertNotNull(reply, "no reply to REG");
            assertEquals("101", reply.getString("id"));
            assertEquals("AGV", reply.getString("dev_type"));
            assertEquals("REG", reply.getString("msg_type"));
            assertNotNull(reply.get("ntp_date"));
            assertNotNull(reply.get("time_sec"));
            assertEquals("https://127.0.0.1:8080/rattletrap/", reply.getString("map_opt_url"));
        }
    }

    @Test
    void registrationThatLotharRefusesGetsNoReplyAndRaisesRd0005() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            // 199 is not listed, so no reply comes within 3 s.
            assertNull(udp(agv, reg("199", "AGV", "APR"), 3000));
        }
        // String.valueOf turns a missing field into "null", so the check is false instead of
        // throwing while the wait goes on.
        waitFor("alarm RD0005 of 199", 10, () -> String.valueOf(
                redis(0).hget("rattletrap:device:alarm:rattletrap:APR", "199")).contains("RD0005"));
    }

    @Test
    void heartbeatIsAnsweredWithItsSeqOnlyAfterRegistration() throws Exception {
        try (DatagramSocket agv = new DatagramSocket(); DatagramSocket stranger = new DatagramSocket()) {
            // 177 never registered, so its heartbeat gets no reply. It uses its own socket.
            assertNull(udp(stranger, message("HEARTBEAT", "177", "AGV").fluentPut("hb_seq", 1), 3000));

            assertNotNull(udp(agv, reg("101", "AGV", "APR"), 5000));
            JSONObject reply = udp(agv, message("HEARTBEAT", "101", "AGV").fluentPut("hb_seq", 42), 5000);
            assertNotNull(reply, "no reply to HEARTBEAT");
            assertEquals(42, reply.getIntValue("hb_seq"));
        }
    }

    @Test
    void statusShowsTheDeviceAndIsPushedToPaladinRedis() throws Exception {
        try (DatagramSocket agv = new DatagramSocket(); DatagramSocket charger = new DatagramSocket()) {
            assertNotNull(udp(agv, reg("101", "AGV", "APR"), 5000));
            assertNotNull(udp(charger, reg("1001", "CHARGING-PILE", "CSE"), 5000));
            // STATUS gets no reply, so the wait is only 200 ms.
            udp(agv, agvStatus("101"), 200);
            udp(charger, message("STATUS", "1001", "CHARGING-PILE").fluentPut("z", 1).fluentPut("mode", 0)
                    .fluentPut("enable", 1).fluentPut("err", 0), 200);
        }
        waitFor("101 in getRobotInfo", 10, () -> data("/rattletrap/getRobotInfo").containsKey("101"));
        // 77 is the soc set by agvStatus.
        assertEquals(77, data("/rattletrap/getRobotInfo").getJSONObject("101").getIntValue("soc"));
        waitFor("1001 in getChargeInfo", 10, () -> data("/rattletrap/getChargeInfo").containsKey("1001"));
        // Redis database 5 is the Paladin's.
        waitFor("101 and 1001 in the Paladin's paladin:device:status", 10, () ->
                redis(5).hkeys("paladin:device:status").containsAll(java.util.List.of("101", "1001")));
        waitFor("101 in the Paladin's paladin:device_cmd_sts_update", 10, () ->
                redis(5).hkeys("paladin:device_cmd_sts_update").contains("101"));
    }

    @Test
    void alarmIsKeptAndPublishedByGradeAndClearedByAnEmptyAlarmAndMaintainDataIsKept() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel();
             DatagramSocket agv = new DatagramSocket()) {
            String queue = channel.queueDeclare().getQueue();
            // "#" receives every routing key, so other alarms may arrive too.
            channel.queueBind(queue, "alarm.topic", "#");

            assertNotNull(udp(agv, reg("101", "AGV", "APR"), 5000));
            JSONObject alarm = message("ALARM", "101", "AGV");
            alarm.put("alarm_info", JSON.parseArray("[{\"alarm_code\":\"A0102\",\"grade\":3,\"args\":[]}]"));
            udp(agv, alarm, 200);
            udp(agv, message("MAINTAIN", "101", "AGV").fluentPut("mileage", 1234), 200);

            waitFor("the alarm in rattletrap:device:alarm:APR", 10, () ->
                    String.valueOf(redis(0).hget("rattletrap:device:alarm:APR", "101")).contains("A0102"));
            AtomicReference<GetResponse> published = new AtomicReference<>();
            waitFor("the alarm on alarm.topic", 10, () -> {
                try {
                    GetResponse response = channel.basicGet(queue, true);
                    // Messages without A0102 are dropped.
                    if (null != response && new String(response.getBody(), StandardCharsets.UTF_8).contains("A0102")) {
                        published.set(response);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return null != published.get();
            });
            // Grade 3 is published under "high." followed by the alarm code.
            assertEquals("high.A0102", published.get().getEnvelope().getRoutingKey());
            waitFor("the maintenance data in rattletrap:device:oam:APR", 10, () ->
                    String.valueOf(redis(0).hget("rattletrap:device:oam:APR", "101")).contains("1234"));

            // An empty alarm_info removes all of 101's alarms.
            udp(agv, message("ALARM", "101", "AGV").fluentPut("alarm_info", new JSONArray()), 200);
            waitFor("an empty ALARM to clear 101's alarms", 10, () -> null == redis(0).hget("rattletrap:device:alarm:APR", "101"));
        }
    }

    @Test
    void deviceGoesOfflineWhenHeartbeatsStopAndCanThenBeDeleted() throws Exception {
        try (DatagramSocket agv = new DatagramSocket(); DatagramSocket beating = new DatagramSocket()) {
            online(agv, "102");
            online(beating, "122");
            waitFor("102 in getRobotInfo", 10, () -> data("/rattletrap/getRobotInfo").containsKey("102"));
            // Deleting a device that is online is refused with code 500.
            assertEquals(500, JSON.parseObject(get("/rattletrap/deleteDevice?deviceName=102&deviceType=APR")).getIntValue("code"));

            // 122 reports no more status either, but keeps its heartbeat, which is what an AGV's offline judgement reads
            waitFor("102 offline", 90, () -> {
                try {
                    udp(beating, message("HEARTBEAT", "122", "AGV").fluentPut("hb_seq", 2), 200);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return data("/rattletrap/getRobotInfo").getJSONObject("102").getBooleanValue("offline");
            });
            assertFalse(data("/rattletrap/getRobotInfo").getJSONObject("122").getBooleanValue("offline"));
        }
        waitFor("alarm PA0030 of 102", 10, () -> String.valueOf(
                redis(0).hget("rattletrap:device:alarm:rattletrap:APR", "102")).contains("PA0030"));

        // Once 102 is offline, the delete succeeds and 102 leaves getRobotInfo.
        assertEquals(200, JSON.parseObject(get("/rattletrap/deleteDevice?deviceName=102&deviceType=APR")).getIntValue("code"));
        assertFalse(data("/rattletrap/getRobotInfo").containsKey("102"));
    }

    /**
     * Registers, gets a heartbeat answered, then sends one status.
     */
    private static void online(DatagramSocket agv, String id) throws Exception {
        assertNotNull(udp(agv, reg(id, "AGV", "APR"), 5000));
        assertNotNull(udp(agv, message("HEARTBEAT", id, "AGV").fluentPut("hb_seq", 1), 5000));
        udp(agv, agvStatus(id), 200);
    }

    /**
     * Gives a REG message that the other test classes reuse.
     */
    static JSONObject reg(String id, String devType, String type) {
        return message("REG", id, devType).fluentPut("version", "v4.5.0").fluentPut("devType", type).fluentPut("host", "127.0.0.1");
    }

    /**
     * The STATUS fields here are z 1, x 1000, y 2000 and soc 77.
     */
    static JSONObject agvStatus(String id) {
        return message("STATUS", id, "AGV").fluentPut("z", 1).fluentPut("x", 1000).fluentPut("y", 2000).fluentPut("soc", 77)
                .fluentPut("stat", 0).fluentPut("theta", 0).fluentPut("agv_stat", 0).fluentPut("task_stat", 1).fluentPut("cmd_seq", 0);
    }

    static JSONObject message(String type, String id, String devType) {
        return new JSONObject().fluentPut("msg_type", type).fluentPut("id", id).fluentPut("dev_type", devType);
    }
}
