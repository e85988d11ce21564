package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.net.DatagramSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.post;
import static com.melrerel.rattletrap.RunningRattletrap.receive;
import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The maintenance, simulator, debug and chain-runner endpoints with the AGVs 151 and 152, and the
 * Paladin stand-in (stubs/lothar.py on paladinInfo's port 7096, its Redis db 5), and the control box 1620 (stubs/plc.py
 * ctrlbox on UDP 6088).
 */
class MaintenanceIT {

    /**
     * Hash in Redis db 5. Tests that write to it delete their entries in finally blocks, so later
     * tests do not see them.
     */
    private static final String PALADIN_ACTIVITY = "paladin:device:activity";

    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
    }

    @Test
    void goblinSnapshotShowsRegistrationStatusPaladinActivityMerlinCommandAndPostedChain() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            online(agv, "151");
            // Written straight into db 5 so the snapshot has something in its activity and Merlin
            // command sections.
            redis(5).hset(PALADIN_ACTIVITY, "151", moveActivity("151", "5101", "{}").toJSONString());
            redis(5).hset("merlin:device_cmd", "151", "{\"cmd\":{\"type\":\"MOVE\",\"seq\":\"5101\"}}");
            assertEquals(200, code(post("/rattletrap/doDeviceChain", "{\"deviceName\":\"151\",\"deviceType\":\"APR\",\"name\":\"151\",\"status\":\"EXECUTING\"}")));

            JSONObject snapshot = data(post("/goblin/getDeviceInfo", "{}"));
            assertTrue(snapshot.getJSONObject("DEVICE_REG_INFO").getJSONObject("APR").containsKey("151"));
            assertTrue(snapshot.getString("DEVICE_STATUS_INFO").contains("\"deviceName\":\"151\""));
            // DOOR01 comes from the configuration, not from this test.
            assertTrue(snapshot.getString("DEVICE_CONFIG_INFO").contains("DOOR01"));
            assertEquals("5101", snapshot.getJSONObject("DEVICE_ACTIVITY_INFO").getJSONObject("151").getString("cmd_seq"));
            assertTrue(snapshot.getJSONObject("MERLIN_DEVICE_CMD_INFO").containsKey("151"));
            // The posted status EXECUTING is not kept; the chain is recorded as CREATED.
            assertEquals("CREATED", snapshot.getJSONObject("DEVICE_CHAIN_INFO").getJSONObject("151").getString("status"));
            JSONObject pool = JSON.parseObject(get("/rattletrap/thread/pool/deviceStatus/size"));
            assertEquals(200, pool.getIntValue("code"), pool.toJSONString());
            // Only checks that the pool size is a number of 0 or more.
            assertTrue(pool.getInteger("data") >= 0, pool.toJSONString());
        } finally {
            redis(5).hdel(PALADIN_ACTIVITY, "151");
            redis(5).hdel("merlin:device_cmd", "151");
        }
    }

    @Test
    void nagaResetRemovesTheSimulatedDeviceFromMemoryAndBothRedisesAndRefusesADeviceWithoutZ() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            online(agv, "152");
            // The MAINTAIN message puts 152 into the OAM hash in db 0, which the reset must then
            // clear.
            udp(agv, message("MAINTAIN", "152").fluentPut("mileage", 52), 200);
        }
        // Seeds the keys the reset is expected to clear.
        for (String key : List.of(PALADIN_ACTIVITY, "merlin:device_cmd", "merlin:task")) {
            redis(5).hset(key, "152", "{\"deviceName\":\"152\",\"deviceType\":\"APR\"}");
        }
        // Both writes must have landed before the reset; otherwise a late write could put 152 back
        // afterwards.
        waitFor("152 in Paladin's status and Rattletrap's OAM", 10, () -> null != redis(5).hget("paladin:device:status", "152")
                && null != redis(0).hget("rattletrap:device:oam:APR", "152"));

        // A devStatus without cooZ is refused with 500, and the message names the device.
        JSONObject noZ = JSON.parseObject(post("/rattletrap/naga/reset", "{\"simDevices\":[{\"devId\":\"152\",\"devType\":\"APR\",\"devStatus\":{}}]}"));
        assertEquals(500, noZ.getIntValue("code"));
        assertTrue(noZ.getString("msg").contains("152"));

        assertEquals(200, code(post("/rattletrap/naga/reset",
                "{\"simDevices\":[{\"devId\":\"152\",\"devType\":\"APR\",\"devStatus\":{\"cooZ\":1}}]}")));
        JSONObject device = data(get("/rattletrap/debug/device/152"));
        // The device's fields stay present but are all null after the reset.
        assertTrue(device.values().stream().allMatch(v -> null == v), device.toJSONString());
        // This also covers the status and command-status hashes, which this test never writes
        // itself.
        for (String key : List.of(PALADIN_ACTIVITY, "merlin:device_cmd", "merlin:task", "paladin:device:status", "paladin:device_cmd_sts_update")) {
            assertFalse(redis(5).hexists(key, "152"), key);
        }
        assertFalse(redis(0).hexists("rattletrap:device:oam:APR", "152"));
    }

    @Test
    void debugEndpointsAnswerFromTheDeviceAndPaladin() throws Exception {
        // The template maps the path a.b to soc, so 5 comes back.
        assertEquals(5, data(post("/rattletrap/debug/jsonParse", "{\"srcJson\":{\"a\":{\"b\":5}},\"targetJson\":{\"soc\":\"a.b\"}}")).getIntValue("soc"));
        // "==1" is a comparison against the source value: 1 matches and 0 does not.
        assertTrue(JSON.parseObject(post("/rattletrap/debug/complete", "{\"srcJson\":{\"door\":1},\"targetJson\":{\"door\":\"==1\"}}")).getBooleanValue("data"));
        assertFalse(JSON.parseObject(post("/rattletrap/debug/complete", "{\"srcJson\":{\"door\":0},\"targetJson\":{\"door\":\"==1\"}}")).getBooleanValue("data"));

        try (DatagramSocket agv = new DatagramSocket(); DatagramSocket charger = new DatagramSocket()) {
            online(agv, "151");
            // Soc 51 comes from the STATUS that online sends.
            assertEquals(51, data(get("/rattletrap/debug/device/151")).getJSONObject("deviceStatus").getIntValue("soc"));

            // one activity sent to the device, and its status against the expected response
            JSONObject activity = new JSONObject().fluentPut("deviceName", "151").fluentPut("deviceType", "APR").fluentPut("protocol", "udp")
                    .fluentPut("msgFormat", "JSON").fluentPut("dataFlow", "Tusk>>>Third").fluentPut("uid", "151-DEBUG")
                    .fluentPut("request", "{\"cmd_seq\":\"5102\",\"soc\":51}").fluentPut("response", "{\"soc\":\"==51\"}");
            JSONObject config = new JSONObject().fluentPut("deviceName", "151").fluentPut("deviceId", "151").fluentPut("type", "APR")
                    .fluentPut("protocol", "udp").fluentPut("statusParse", "{\"status\":{\"soc\":\"soc\"}}").fluentPut("portResource", 16751);
            JSONObject debugged = data(post("/rattletrap/debug/debugDeviceActivity",
                    new JSONObject().fluentPut("deviceActivity", activity).fluentPut("deviceConfig", config).toJSONString()));
            // The activity reaches the device as the reply to its next heartbeat.
            assertEquals("5102", udp(agv, message("HEARTBEAT", "151").fluentPut("hb_seq", 2), 3000).getString("cmd_seq"));
            // expectRsp is the request as sent.
            assertEquals(JSON.parseObject("{\"cmd_seq\":\"5102\",\"soc\":51}"), JSON.parseObject(debugged.getString("expectRsp")));
            // rsp is read from the device's current status: cmd_seq 0 and soc 51 from the STATUS,
            // not 5102 from the request.
            assertEquals(JSON.parseObject("{\"cmd_seq\":0,\"soc\":51}"), JSON.parseObject(debugged.getString("rsp")));

            // a Modbus RTU read of registers 300-301 sent through the Tusk control box 1620 on 6088, its answer read back as hex
            Process box = new ProcessBuilder("python3", "stubs/plc.py", "ctrlbox", "--id", "1620", "--port", "6088", "--interval", "0.3",
                    "--set", "300=16", "301=255").redirectErrorStream(true).redirectOutput(new File("target/ctrlbox-1620-it.log")).start();
            try {
                // The hex strings are sent to 1620 as they stand.
                String send = "{\"deviceName\":\"1620\",\"deviceId\":1620,\"hexStrings\":[\"01\",\"03\",\"01\",\"2C\",\"00\",\"02\",\"04\",\"3E\"]}";
                // forwardSend fails until the box has sent its heartbeat. A failure reads as code
                // 0 through postQuietly, so the wait keeps trying.
                waitFor("1620's heartbeat on 6088", 10, () -> 200 == code(postQuietly("/rattletrap/debug/forwardSend", send)));
                // The answer arrives later than the send and is compared as a whole list.
                waitFor("1620's FORWARD-RECV", 5, () -> {
                    JSONObject recv = data(getQuietly("/rattletrap/debug/forwardRecv/1620"));
                    return recv.containsKey("data") && List.of("0x01", "0x03", "0x04", "0x00", "0x10", "0x00", "0xFF", "0xBB", "0xB6")
                            .equals(recv.getJSONArray("data").toJavaList(String.class));
                });
            } finally {
                // Stops the stub so it does not outlive the test and hold port 6088.
                box.destroy();
            }

            // a completed merlinArea activity of the configured charger 1001 is called back to Paladin in debug mode
            assertNotNull(udp(charger, message("REG", "1001").fluentPut("dev_type", "CHARGING-PILE").fluentPut("version", "v4.5.0")
                    .fluentPut("devType", "CSE").fluentPut("host", "127.0.0.1"), 5000));
            // A STATUS with z 1 and err 0 puts 1001 into memory.
            udp(charger, message("STATUS", "1001").fluentPut("dev_type", "CHARGING-PILE").fluentPut("z", 1).fluentPut("err", 0), 200);
            // Kept so the area status can be restored afterwards; null means there was none.
            String area = redis(5).hget("paladin:area:status", "AREA01");
            // A COMPLETED activity triggered by merlinArea with an areaCode is what makes the
            // debug run call back to Paladin.
            redis(5).hset(PALADIN_ACTIVITY, "1001", new JSONObject().fluentPut("deviceName", "1001").fluentPut("deviceType", "CSE")
                    .fluentPut("uid", "1001").fluentPut("cmd_seq", "5103").fluentPut("serviceId", 2).fluentPut("source", "paladin")
                    .fluentPut("type", "activity").fluentPut("triggeredType", "merlinArea").fluentPut("name", "AREA01_APPLY_ENTRY")
                    .fluentPut("status", "COMPLETED").fluentPut("areaCode", "AREA01").fluentPut("request", "{\"cmd\":{}}")
                    .fluentPut("response", "{}").fluentPut("taskDetailId", "td5103").toJSONString());
            try {
                waitFor("1001 in memory", 5, () -> null != data(getQuietly("/rattletrap/debug/device/1001")).get("deviceStatus"));
                JSONObject debugDevice = JSON.parseObject(get("/rattletrap/debug/debugDevice?deviceType=CSE&deviceName=1001"));
                assertEquals(200, debugDevice.getIntValue("code"), debugDevice.toJSONString());
                JSONObject status = JSON.parseObject(redis(5).hget("paladin:area:status", "AREA01"));
                // The callback writes sts 1 and the activity's cmd_seq to the area's status, and
                // calls a path ending in the area and 1.
                assertEquals(1, status.getIntValue("sts"));
                assertEquals("5103", status.getString("cmd_seq"));
                assertTrue(RunningRattletrap.stubReceived().stream().map(r -> ((JSONObject) r).getString("path"))
                        .anyMatch("/paladin/syncMerlinAreaStatus/AREA01/1"::equals));

                // The step record is found by the activity's cmd_seq.
                JSONArray steps = JSON.parseObject(get("/rattletrap/debug/cmdStep?deviceType=CSE&deviceName=1001")).getJSONArray("data");
                assertTrue(steps.toJSONString().contains("\"cmdSeq\":\"5103\""), steps.toJSONString());
            } finally {
                redis(5).hdel(PALADIN_ACTIVITY, "1001");
                // Restores the area status the test found, or removes the one it created.
                if (null == area) {
                    redis(5).hdel("paladin:area:status", "AREA01");
                } else {
                    redis(5).hset("paladin:area:status", "AREA01", area);
                }
            }
        }

        // a request-reply on device.rsp.topic, answered here as the platform would
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Acts as the responder: each request is answered on its replyTo queue with the same
            // correlationId, so the sender can match the reply. Without a consumer on this queue
            // the request would get no answer.
            channel.basicConsume("queue_device_activity_serviceId_rsp", true, (tag, delivery) -> channel.basicPublish("",
                    delivery.getProperties().getReplyTo(), new AMQP.BasicProperties.Builder()
                            .correlationId(delivery.getProperties().getCorrelationId()).build(), delivery.getBody()), tag -> { });
            assertEquals(200, code(post("/rattletrap/debug/amqt/sendMsg", "{\"deviceName\":\"151\"}")));
        }
    }

    @Test
    void chainRunnersRunOnThePostedDeviceChainAndSurviveAReload() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            online(agv, "151");
            String robot = "{\"deviceName\":\"151\",\"deviceType\":\"APR\"}";
            // Before an activity is stored, the reply carries the no-activity text.
            assertTrue(JSON.parseObject(post("/rattletrap/liteFlow/robot/activity/business", robot)).getString("data").contains("没有设备活动"));
            redis(5).hset(PALADIN_ACTIVITY, "151", moveActivity("151", "5104", "{}").toJSONString());
            String chain = "{\"deviceName\":\"151\",\"deviceType\":\"APR\",\"chainId\":\"getDeviceActivityByDeviceNameAndRobotChain\","
                    + "\"inputParamMap\":{\"device_name\":\"151\",\"device_type\":\"APR\"}}";

            // Runs the chain by id with the posted inputs. Every step must succeed, and the last
            // one's output holds the stored activity.
            JSONArray steps = JSON.parseObject(post("/rattletrap/liteFlow/business", chain)).getJSONArray("data");
            JSONObject last = steps.getJSONObject(steps.size() - 1);
            assertTrue(steps.stream().allMatch(s -> ((JSONObject) s).getBooleanValue("isSuccess")), steps.toJSONString());
            assertEquals("5104", last.getJSONObject("tusk_cmp_step").getJSONObject("output_params")
                    .getJSONObject("paladin_device_activity").getString("cmd_seq"));
            assertFalse(JSON.parseObject(post("/rattletrap/liteFlow/robot/activity/business", robot)).getString("data").contains("没有设备活动"));
            assertTrue(JSON.parseObject(post("/rattletrap/liteFlow/device/activity/business", robot)).getString("data").contains("151"));

            // After a reload the same chain still runs the same number of steps.
            assertEquals(200, code(get("/liteflow/reload")));
            assertEquals(200, code(get("/liteflow/start/doDeviceActivityChain?deviceName=151&deviceType=APR")));
            assertEquals(steps.size(), JSON.parseObject(post("/rattletrap/liteFlow/business", chain)).getJSONArray("data").size());
        } finally {
            redis(5).hdel(PALADIN_ACTIVITY, "151");
        }
    }

    @Test
    void debuggingAnUnknownDeviceAnswersWithAnError() throws Exception {
        // 159 is never registered, so the reply is a 500 naming it.
        JSONObject debugDevice = JSON.parseObject(get("/rattletrap/debug/debugDevice?deviceType=APR&deviceName=159"));
        assertEquals(500, debugDevice.getIntValue("code"));
        assertTrue(debugDevice.getString("msg").contains("159"));
    }

    /** REG, HEARTBEAT and a STATUS with soc 51 from the given socket, so the device is registered and fresh. */
    private static void online(DatagramSocket socket, String id) throws Exception {
        // REG and HEARTBEAT must be answered; the STATUS only gets a short wait, since its reply
        // is not checked.
        assertNotNull(udp(socket, message("REG", id).fluentPut("version", "v4.5.0").fluentPut("devType", "APR").fluentPut("host", "127.0.0.1"), 5000));
        assertNotNull(udp(socket, message("HEARTBEAT", id).fluentPut("hb_seq", 1), 5000));
        udp(socket, message("STATUS", id).fluentPut("z", 1).fluentPut("x", 1000).fluentPut("y", 2000).fluentPut("soc", 51).fluentPut("stat", 0)
                .fluentPut("theta", 0).fluentPut("agv_stat", 0).fluentPut("task_stat", 1).fluentPut("cmd_seq", 0), 200);
        waitFor(id + " in memory", 5, () -> null != data(getQuietly("/rattletrap/debug/device/" + id)).get("deviceStatus"));
        // a late reply to the above would otherwise be taken for the next one
        for (int i = 0; i < 10 && null != receive(socket, 300); i++) {
        }
    }

    private static JSONObject moveActivity(String name, String cmdSeq, String response) {
        // The uuid joins the name and cmd_seq, so two activities of one device differ.
        return new JSONObject().fluentPut("deviceName", name).fluentPut("deviceType", "APR").fluentPut("uid", name).fluentPut("uuid", name + cmdSeq)
                .fluentPut("cmd_seq", cmdSeq).fluentPut("serviceId", 2).fluentPut("source", "paladin").fluentPut("type", "activity")
                .fluentPut("triggeredType", "agv").fluentPut("name", "MOVE").fluentPut("response", response).fluentPut("executionTimeout", 0)
                .fluentPut("request", "{\"cmd\":{\"type\":\"MOVE\",\"info\":[{\"x\":1,\"y\":2,\"z\":1}]}}");
    }

    private static JSONObject message(String type, String id) {
        return new JSONObject().fluentPut("msg_type", type).fluentPut("id", id).fluentPut("dev_type", "AGV");
    }

    private static int code(String reply) {
        return JSON.parseObject(reply).getIntValue("code");
    }

    /**
     * A reply without data gives an empty object, so callers and waits need no null check.
     */
    private static JSONObject data(String reply) {
        JSONObject data = JSON.parseObject(reply).getJSONObject("data");
        return null == data ? new JSONObject() : data;
    }

    /**
     * Any failure becomes "{}", whose code reads 0 and whose data is empty, so polling waits keep
     * trying.
     */
    private static String postQuietly(String path, String json) {
        try {
            return post(path, json);
        } catch (Exception e) {
            return "{}";
        }
    }

    private static String getQuietly(String path) {
        try {
            return get(path);
        } catch (Exception e) {
            return "{}";
        }
    }
}
