/*
 * Implements the PLC command sender by handing each command to the shared TuskPlcCmdHelper,
 * addressed by a host string built from the command's ip and port, and timing the call. The write,
 * read, handshake and connect methods share one shape: take a start instant, call the helper, then
 * add a "timeCost" entry to the map the helper returned. Client registration goes through the same
 * helper and then marks the client's config connected.
 */
package com.melrerel.rattletrap.device.plc.service.impl;

import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcNettyTcpClient;
import com.melrerel.rattletrap.device.plc.service.TuskPlcCmdSender;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TuskPlcCmdSenderImpl implements TuskPlcCmdSender {
    private static final Logger log = LoggerFactory.getLogger(TuskPlcCmdSenderImpl.class);
    @Autowired
    private TuskPlcCmdHelper tuskPlcCmdHelper;

    @Override
    public Map<String, String> writeSync(String name, TuskPlcCmd tuskPlcCmd) {
        // The timing covers only host formatting and the helper call; a call taking 37 ms adds
        // "timeCost" -> "37ms". The helper must return a non-null, mutable map, or the put below
        // throws.
        Instant start = Instant.now();
        // The host has the form "ip:port", so an ip "plc-a" with port 502 gives "plc-a:502".
        String host = tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort();
        Map<String, String> map = tuskPlcCmdHelper.writeSync(host, tuskPlcCmd);
        Instant end = Instant.now();
        Duration duration = Duration.between(start, end);
        map.put("timeCost", duration.toMillis() + "ms");
        return map;
    }

    @Override
    public Map<String, String> readSync(String deviceName, TuskPlcCmd tuskPlcCmd) {
        Instant start = Instant.now();
        String host = tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort();
        Map<String, String> map = tuskPlcCmdHelper.readSync(host, tuskPlcCmd);
        Instant end = Instant.now();
        Duration duration = Duration.between(start, end);
        map.put("timeCost", duration.toMillis() + "ms");
        return map;
    }

    @Override
    public Map<String, String> handshakeSync(String name, TuskPlcCmd tuskPlcCmd) {
        Instant start = Instant.now();
        String host = tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort();
        Map<String, String> map = tuskPlcCmdHelper.handshakeSync(host, tuskPlcCmd);
        Instant end = Instant.now();
        Duration duration = Duration.between(start, end);
        map.put("timeCost", duration.toMillis() + "ms");
        return map;
    }

    @Override
    public String getPromiseKey(TuskPlcConfig tuskPlcConfig) {
        // The promise key is just the configured device name, so two configs with the same device
        // name share one key.
        return tuskPlcConfig.getDeviceName();
    }

    @Override
    public void updatePlcTcpClient(String name, TuskPlcNettyTcpClient plcTcpClient) {
        tuskPlcCmdHelper.updateClient(name, plcTcpClient);
        // The config is marked connected only after the client is handed to the helper; if
        // updateClient throws, this call does not mark it connected.
        plcTcpClient.getTuskPlcConfig().updateConnectionStatus(true);
    }

    @Override
    public Map<String, String> doConnection(String deviceName, TuskPlcCmd tuskPlcCmd) throws Exception {
        Instant start = Instant.now();
        String host = tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort();
        // Checked exceptions from connect propagate through the throws clause, and on failure no
        // timeCost entry is added.
        Map<String, String> map = tuskPlcCmdHelper.connect(host, tuskPlcCmd);
        Instant end = Instant.now();
        Duration duration = Duration.between(start, end);
        map.put("timeCost", duration.toMillis() + "ms");
        return map;
    }
}
