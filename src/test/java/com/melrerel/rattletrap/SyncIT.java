package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrerel.rattletrap.RunningRattletrap.deviceStatus;
import static com.melrerel.rattletrap.RunningRattletrap.get;
import static com.melrerel.rattletrap.RunningRattletrap.post;
import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sync from Lothar (its stand-in in stubs/) through the running program.
 */
class SyncIT {

    /**
     * The same six modules whose "sync…" keys startSynced counts.
     */
    private static final List<String> MODULES = List.of("syncPaladinInfo", "syncRattletrapInfo", "syncDeviceInfo",
            "syncMapArea", "syncDeviceChainConfig", "syncLiteFlowActivity");

    @BeforeAll
    static void start() throws Exception {
        RunningRattletrap.startSynced();
    }

    @Test
    void syncInitsEveryModuleStoresTheConfigsAndOpensTheDeviceServers() throws Exception {
        // Each module's init record must exist and carry code 200, not merely be present.
        waitFor("every module to succeed", 60, () -> MODULES.stream().allMatch(module -> {
            String info = redis(0).hget("init_rattletrap", module);
            return null != info && 200 == JSON.parseObject(info).getIntValue("code");
        }));

        assertTrue(redis(0).hkeys("rattletrap:config:device:DOOR").contains("DOOR01"));
        assertTrue(redis(0).hkeys("rattletrap:config:device:IO-DEVICE").contains("IO01"));
        assertTrue(redis(0).hkeys("rattletrap:config:device:CSE").contains("1001"));

        // 16001 and 16002 are device servers opened by the sync. The socket stays open until the
        // status arrives.
        try (Socket door = new Socket("127.0.0.1", 16001)) {
            door.getOutputStream().write("{\"id\":\"DOOR01\",\"door\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            waitFor("DOOR01's status from its TCP server", 10, () -> "1".equals(deviceStatus("DOOR", "DOOR01").getString("door")));
        }
        try (DatagramSocket io = new DatagramSocket()) {
            byte[] frame = "{\"id\":\"IO01\",\"io\":1}".getBytes(StandardCharsets.UTF_8);
            io.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 16002));
            waitFor("IO01's status from its UDP server", 10, () -> 1 == deviceStatus("IO-DEVICE", "IO01").getIntValue("io"));
        }

        JSONArray received = RunningRattletrap.stubReceived();
        for (String module : MODULES) {
            assertTrue(received.stream().map(JSONObject.class::cast).anyMatch(call ->
                    "/rattletrap/syncRsp".equals(call.getString("path"))
                            && "stub-token".equals(call.getString("X-TOKEN"))
                            && JSON.toJSONString(call.get("body")).contains(module)), "no syncRsp for " + module);
        }
        assertEquals("127.0.0.1:7095", JSON.parseObject(get("/rattletrap/checkLotharInfo")).getJSONObject("data").getString("host"));
    }

    @Test
    void syncWithAnInvalidBodyIsRefused() throws Exception {
        // Each body is valid except for one field: an empty token, or a port above 65535.
        String emptyToken = "{\"lotharInfo\":{\"host\":\"127.0.0.1:7096\"},\"serviceInfo\":{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":8080,\"token\":\"\"}}";
        String badPort = "{\"lotharInfo\":{\"host\":\"127.0.0.1:7096\"},\"serviceInfo\":{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":70000,\"token\":\"t\"}}";
        for (String body : List.of(emptyToken, badPort)) {
            assertEquals(500, JSON.parseObject(post("/rattletrap/sync", body)).getIntValue("code"), body);
        }
        // A refused sync must leave the stored Lothar host as it was; 7096 is never taken.
        assertEquals("127.0.0.1:7095", JSON.parseObject(get("/rattletrap/checkLotharInfo")).getJSONObject("data").getString("host"));
    }
}
