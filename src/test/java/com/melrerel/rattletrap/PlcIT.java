package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.LoggerFactory;

import static com.melrerel.rattletrap.RunningRattletrap.deviceStatusMap;
import static com.melrerel.rattletrap.RunningRattletrap.post;
import static com.melrerel.rattletrap.RunningRattletrap.redis;
import static com.melrerel.rattletrap.RunningRattletrap.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * PLCs that the running program polls and commands as a client, against the PLC stand-ins of stubs/ (the Lothar
 * stand-in lists them): MB01 (Modbus TCP, 16200), S701 (Siemens S7, 16201), FINS01 (Omron FINS/TCP, 16202), RTU01
 * (Modbus RTU behind the control box 1610, which reports to the device's UDP port 16203), and MB09 (16209, no PLC).
 */
class PlcIT {

    private static final List<Process> STAND_INS = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        standIn("modbus", "python3", "stubs/plc.py", "modbus", "--port", "16200", "--set", "100=5", "101=6");
        standIn("fins", "python3", "stubs/plc.py", "fins", "--port", "16202", "--set", "200=7", "201=8");
        standIn("ctrlbox", "python3", "stubs/plc.py", "ctrlbox", "--id", "1610", "--port", "16203", "--set", "300=21", "301=40");
        String classpath = jar(S7PLCServer.class) + File.pathSeparator + jar(LoggerFactory.class);
        standIn("s7", "java", "-cp", classpath, "stubs/S7PlcServer.java", "16201", "DB1.0=5", "DB1.2=6");
        RunningRattletrap.startSynced();
    }

    @AfterAll
    static void stop() {
        STAND_INS.forEach(Process::destroy);
    }

    /** One PLC per protocol: its status follows its stand-in's registers, and an activity writes the one it names. */
    @ParameterizedTest(name = "{0} over {1}")
    @CsvSource(delimiter = '|', value = {
        "MB01   | modbus_tcp | light=5,door=6     | {\"101\":9}   | door=9",
        "S701   | siemens_s7 | speed=5,mode=6     | {\"DB1.2\":4} | mode=4",
        "FINS01 | fins_tcp   | level=7,valve=8    | {\"D201\":3}  | valve=3",
        "RTU01  | modbus_rtu | temp=21,humidity=40 | {\"301\":12}  | humidity=12"})
    void statusFollowsTheRegistersAndAnActivityWritesOne(String device, String protocol, String registers,
                                                         String request, String written) throws Exception {
        // Only the listed keys are compared; any other fields the status holds are ignored. A
        // device with no status yet keeps the wait going.
        JSONObject expected = values(registers);
        waitFor(device + "'s status " + expected, 30, () -> {
            JSONObject status = deviceStatusMap("PLC").getJSONObject(device);
            return null != status && expected.keySet().stream()
                    .allMatch(key -> expected.getInteger(key).equals(status.getInteger(key)));
        });
        // For "door=9" the key is "door" and the expected response is {"door":"==9"}.
        String key = written.split("=")[0];
        JSONObject activity = new JSONObject().fluentPut("deviceName", device).fluentPut("deviceType", "PLC")
                .fluentPut("uid", device + "-SET").fluentPut("name", "SET").fluentPut("protocol", protocol)
                .fluentPut("dataFlow", "Tusk>>>Third").fluentPut("request", request)
                .fluentPut("response", "{\"" + key + "\":\"==" + values(written).get(key) + "\"}").fluentPut("executionTimeout", 30);
        // A failed or unparsable call gives an empty object, so it shows up here as code 0 rather
        // than an exception.
        assertEquals(200, call("/rattletrap/doDeviceActivity", activity.toJSONString()).getIntValue("code"));
        waitFor(device + "'s " + written, 20, () ->
                values(written).getInteger(key).equals(deviceStatusMap("PLC").getJSONObject(device).getInteger(key)));
    }

    @Test
    void plcEndpointsConnectWriteAValueAndReadItBack() throws Exception {
        // The JSON is left unclosed so that connectWriteAndReadBack can append fields before
        // closing it.
        connectWriteAndReadBack("/plc", "{\"deviceName\":\"hand\",\"deviceConfig\":\"ModbusTcpMsgTemplate.json\","
                + "\"ip\":\"127.0.0.1\",\"port\":16200", "110", 77);
    }

    @Test
    void omRonEndpointsConnectWriteAValueAndReadItBack() throws Exception {
        connectWriteAndReadBack("/omRon", "{\"deviceName\":\"127.0.0.1:16202\",\"clientNode\":\"0x0B\","
                + "\"ip\":\"127.0.0.1\",\"port\":16202", "D210", 66);
    }

    @Test
    void aPlcThatDoesNotAnswerRaisesRd0011AndOneThatAnswersDoesNot() throws Exception {
        // MB09 has no PLC behind 16209, so only it should raise RD0011. MB01 is checked only once
        // it has a status, so its polls have had a chance to run.
        waitFor("alarm RD0011 of MB09", 20, () -> alarm("MB09").contains("RD0011"));
        waitFor("MB01's status", 20, () -> deviceStatusMap("PLC").containsKey("MB01"));
        assertFalse(alarm("MB01").contains("RD0011"));
    }

    private static void connectWriteAndReadBack(String endpoint, String plc, String address, int value) throws Exception {
        waitFor(endpoint + "/connect", 20, () -> 200 == call(endpoint + "/connect", plc + "}").getIntValue("code"));
        String at = plc + ",\"address\":\"" + address + "\"";
        assertEquals(200, call(endpoint + "/writeSingle", at + ",\"value\":" + value + "}").getIntValue("code"));
        JSONObject read = call(endpoint + "/read", at + "}");
        // The read value comes back as array text, e.g. 77 gives "[77]". The whole reply is the
        // failure message.
        assertEquals("[" + value + "]", read.getJSONObject("data").getString("value"), read.toJSONString());
    }

    /**
     * "light=5,door=6" gives {"light":5,"door":6}. Every pair needs an "=" and an integer,
     * otherwise this throws.
     */
    private static JSONObject values(String pairs) {
        JSONObject values = new JSONObject();
        for (String pair : pairs.split(",")) {
            values.put(pair.split("=")[0], Integer.valueOf(pair.split("=")[1]));
        }
        return values;
    }

    private static String alarm(String device) {
        // A device with no alarm entry gives "null", which contains no alarm code.
        return String.valueOf(redis(0).hget("rattletrap:device:alarm:rattletrap:PLC", device));
    }

    private static JSONObject call(String path, String json) {
        try {
            // Any failure gives an empty object, so waitFor keeps polling instead of aborting.
            return JSON.parseObject(post(path, json));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void standIn(String name, String... command) throws Exception {
        STAND_INS.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/plc-" + name + "-it.log")).start());
    }

    private static String jar(Class<?> type) throws Exception {
        // The jar, or class folder, the class was loaded from. Going through toURI decodes escaped
        // characters such as spaces.
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
