/*
 * Declares synchronous write, read, handshake and connect operations on a PLC, each answering with
 * a string map, plus deriving a promise key from a config and registering a TCP client under a
 * name.
 */
package com.melrerel.rattletrap.device.plc.service;

import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcNettyTcpClient;

import java.util.Map;

public interface TuskPlcCmdSender {
    Map<String, String> writeSync(String name, TuskPlcCmd tuskPlcCmd);

    Map<String, String> readSync(String name, TuskPlcCmd tuskPlcCmd);

    Map<String, String> handshakeSync(String name, TuskPlcCmd tuskPlcCmd);

    String getPromiseKey(TuskPlcConfig tuskPlcConfig);

    void updatePlcTcpClient(String name, TuskPlcNettyTcpClient plcTcpClient);


    Map<String, String> doConnection(String name, TuskPlcCmd tuskPlcCmd) throws Exception;
}
