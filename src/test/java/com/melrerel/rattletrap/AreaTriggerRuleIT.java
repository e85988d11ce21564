package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import static com.melrerel.rattletrap.RunningRattletrap.deviceStatus;
import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.receive;
import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.udp;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Area and elevator activities, device triggers and message-forwarding rules, through the running
 * program synced against the Lothar stand-in: the door DOOR01 of area AREA01 (stubs/field_device.py tcp), the elevator ELE01 of
 * area ELE-AREA01 (UDP 16300), the IO device IO01 (UDP 16002) with trigger IO01-ON, and the rule that forwards 161's
 * state reports to the HTTP sink (stubs/sink.py, 16301).
 */
class AreaTriggerRuleIT {

    private static final File SINK_LOG = new File("target/sink-it.log");
    private static Process door;
    private static Process sink;
    private static RedissonClient redisson;

    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
        door = new ProcessBuilder("python3", "stubs/field_device.py", "tcp", "--id", "DOOR01", "--port", "16001",
                "--state", "{\"door\":\"0\"}").redirectErrorStream(true).redirectOutput(new File("target/door-it.log")).start();
        sink = new ProcessBuilder("python3", "stubs/sink.py").redirectErrorStream(true).redirectOutput(SINK_LOG).start();
        // Lothar writes the map areas into each Paladin's Redis
        redis(5).hset("lothar:map_area", "AREA01", "{\"areaCode\":\"AREA01\",\"areaType\":1,\"mapZ\":1,\"mode\":1}");
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        redisson = Redisson.create(config);
    }

    @AfterAll
    static void stop() {
        door.destroy();
        sink.destroy();
        redisson.shutdown();
    }

    @Test
    void areaRequestOnRabbitMqIsRecordedAndAcknowledgedOnItsReplyKey() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, "device.req.topic", "device.activity.2.req.reply");
            JSONObject request = new JSONObject().fluentPut("source", "paladin").fluentPut("type", "activity")
                    .fluentPut("triggeredType", "merlinArea").fluentPut("areaCode", "AREA01").fluentPut("uuid", "uuid-it-11")
                    .fluentPut("cmd_seq", "11").fluentPut("serviceId", 2)
                    .fluentPut("request", "{\"cmd\":{\"infoObj\":{\"code\":1},\"robots\":[\"101\"]}}");
            channel.basicPublish("device.req.topic", "device.activity.req", null, request.toJSONString().getBytes(StandardCharsets.UTF_8));

            AtomicReference<JSONObject> reply = new AtomicReference<>();
            waitFor("the reply on device.activity.2.req.reply", 10, () -> {
                try {
                    GetResponse response = channel.basicGet(queue, true);
                    if (null != response) {
                        reply.set(JSON.parseObject(new String(response.getBody(), StandardCharsets.UTF_8)));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return null != reply.get();
            });
            assertEquals(200, reply.get().getIntValue("code"));
            JSONObject data = reply.get().getJSONObject("data");
            assertEquals("AREA01", data.getString("deviceName"));
            assertEquals("uuid-it-11", data.getString("uuid"));
            assertEquals("11", data.getString("cmd_seq"));
        }
    }

    @Test
    void areaActivityOpensTheDoorAndPaladinAreaStatusShowsItPassable() throws Exception {
        // Paladin's cmd_seq is the activity's creation time in ms (its execution timeout counts from it)
        String cmdSeq = String.valueOf(System.currentTimeMillis());
        redis(5).hset("paladin:area:status", "AREA01", "{\"mode\":1,\"sts\":2,\"cmd_seq\":\"0\"}");
        redis(5).hset("paladin:area:activity", "AREA01", "{\"areaCode\":\"AREA01\",\"robots\":[\"101\"],\"cmdSeq\":\"" + cmdSeq
                + "\",\"serviceId\":2,\"areaActivityType\":1}");
        try {
            waitFor("AREA01 passable with the activity's cmd_seq", 30, () -> {
                JSONObject status = JSON.parseObject(redis(5).hget("paladin:area:status", "AREA01"));
                return cmdSeq.equals(status.getString("cmd_seq")) && 1 == status.getIntValue("sts");
            });
            assertEquals("1", deviceStatus("DOOR", "DOOR01").getString("door"), "the door reports open");
        } finally {
            redis(5).hdel("paladin:area:activity", "AREA01");
        }
    }

    @Test
    void elevatorFloorAndModeAppearInPaladinAreaStatus() throws Exception {
        // Paladin's floors: z 2 is floor 5
        redis(5).hset("map_info", "2", "{\"floor\":5}");
        try (DatagramSocket elevator = new DatagramSocket()) {
            waitFor("ELE-AREA01 on floor z 2 in AGV mode", 20, () -> {
                send(elevator, 16300, "{\"id\":\"ELE01\",\"cur_floor\":5,\"moving_direction\":\"STATIC\",\"mode\":1}");
                JSONObject status = JSON.parseObject(redis(5).hget("paladin:area:status", "ELE-AREA01"));
                return null != status && 2 == status.getIntValue("floorZ") && "AGV".equals(status.getString("elevatorMode"));
            });
        }
    }

    @Test
    void elevatorAreaStatusWaitsWhileAnotherInstanceHoldsTheElevatorsLock() throws Exception {
        // Paladin's floors: z 3 is floor 7
        redis(5).hset("map_info", "3", "{\"floor\":7}");
        String floor7 = "{\"id\":\"ELE01\",\"cur_floor\":7,\"moving_direction\":\"STATIC\",\"mode\":1}";
        RLock lock = redisson.getLock("area_status_update_lock:ELE01");
        lock.lock(60, TimeUnit.SECONDS);
        try (DatagramSocket elevator = new DatagramSocket()) {
            // the program updates the elevator areas every 5 s
            for (int i = 0; i < 25; i++) {
                send(elevator, 16300, floor7);
            }
            JSONObject held = JSON.parseObject(redis(5).hget("paladin:area:status", "ELE-AREA01"));
            assertNotEquals(3, null == held ? null : held.getInteger("floorZ"), "updated while the lock was held");
            lock.unlock();
            waitFor("ELE-AREA01 on floor z 3 once the lock is free", 20, () -> {
                send(elevator, 16300, floor7);
                JSONObject status = JSON.parseObject(redis(5).hget("paladin:area:status", "ELE-AREA01"));
                return null != status && 3 == status.getIntValue("floorZ");
            });
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Test
    void triggerFiresItsActivityWhenItsStatusGoesFromStartToEndAndCompletesWithIt() throws Exception {
        try (DatagramSocket io = new DatagramSocket()) {
            ioStatus(io, "0");
            sendIo(io, "1", "0");
            JSONObject command = receive(io, 5000);
            assertNotNull(command, "the trigger's activity was not sent");
            assertEquals("1", command.getString("out"));

            waitFor("trigger IO01-ON completed", 15, () -> {
                sendIo(io, "1", "1");
                String run = redis(0).hget("rattletrap:device:trigger:IO-DEVICE:IO01", "IO01-ON");
                return null != run && run.contains("COMPLETED");
            });
        }
    }

    @Test
    void triggerDoesNotFireWhenTheStatusReachesItsEndFromAnotherValue() throws Exception {
        try (DatagramSocket io = new DatagramSocket()) {
            ioStatus(io, "2");
            ioStatus(io, "1");
            assertNull(receive(io, 2000), "the trigger fired");
        }
    }

    @Test
    void triggerDoesNotFireWhileAnotherInstanceHoldsItsDevicesTriggerLock() throws Exception {
        RLock lock = redisson.getLock("rattletrap:device:trigger:lock::IO01:IO-DEVICE");
        lock.lock(60, TimeUnit.SECONDS);
        try (DatagramSocket io = new DatagramSocket()) {
            ioStatus(io, "0");
            sendIo(io, "1", "0");
            assertNull(receive(io, 3000), "the trigger fired");
        } finally {
            lock.unlock();
        }
    }

    @Test
    void stateReportOfTheRuleDeviceIsForwardedToTheSink() throws Exception {
        try (DatagramSocket agv = new DatagramSocket()) {
            assertNotNull(udp(agv, new JSONObject().fluentPut("msg_type", "REG").fluentPut("id", "161").fluentPut("dev_type", "AGV")
                    .fluentPut("version", "v4.5.0").fluentPut("devType", "APR").fluentPut("host", "127.0.0.1"), 5000));
            // the debug endpoint runs deviceStatusUpdateChain on the device's next status
            CompletableFuture<String> update = CompletableFuture.supplyAsync(() -> {
                try {
                    return get("/rattletrap/liteFlow/business/executeUpdateDeviceStatus/161/APR");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            JSONObject status = new JSONObject().fluentPut("msg_type", "STATUS").fluentPut("id", "161").fluentPut("dev_type", "AGV")
                    .fluentPut("z", 1).fluentPut("x", 1000).fluentPut("y", 2000).fluentPut("soc", 66).fluentPut("stat", 0)
                    .fluentPut("theta", 0).fluentPut("agv_stat", 0).fluentPut("task_stat", 1).fluentPut("cmd_seq", 0);
            waitFor("the status update chain", 10, () -> {
                try {
                    udp(agv, status, 300);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return update.isDone();
            });
        }
        waitFor("161's report at the sink", 10, () -> {
            try {
                String received = Files.readString(SINK_LOG.toPath());
                return received.contains("POST /sink") && received.contains("\"device\":\"161\"") && received.contains("\"soc\":\"66\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Sends IO01's status with out 0 until the program shows the given io. */
    private static void ioStatus(DatagramSocket socket, String io) throws Exception {
        sendIo(socket, io, "0");
        waitFor("IO01 io " + io, 10, () -> io.equals(deviceStatus("IO-DEVICE", "IO01").getString("io")));
    }

    private static void sendIo(DatagramSocket socket, String io, String out) {
        send(socket, 16002, "{\"id\":\"IO01\",\"io\":\"" + io + "\",\"out\":\"" + out + "\"}");
    }

    private static void send(DatagramSocket socket, int port, String message) {
        try {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            Thread.sleep(300);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
