/*
 * Finds the UDP or TCP channel recorded under a device name in two shared static maps whose
 * entries are put by code outside this class. On a miss, it has ProtocolRunner start a server for
 * the device's port, or adds the device to the server already on that port, then sleeps 2 seconds
 * and looks once more. invalidChannel lets callers log and reject a result that is still null.
 */
package com.melrerel.rattletrap.protocol;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.system.dto.ServerProtocol;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.runner.ProtocolRunner;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChannelHelper {

    public static ConcurrentHashMap<String, ChannelVo> udpMap = new ConcurrentHashMap<>(10);

    public static ConcurrentHashMap<String, ChannelHandlerContext> tcpMap = new ConcurrentHashMap<>(10);

    public static final long TIME_OUT_MILL = 2000L;

    public static final long TIME_OUT_SEC = 2L;

    public static ChannelVo getUdpChannel(String deviceName, DeviceConfig deviceConfig) throws Exception {
        ChannelVo channelVo = udpMap.get(deviceName);
        // If the channel is still missing after the wait, null is returned and callers are
        // expected to test it with invalidChannel.
        if (channelVo == null) {
            initServerProtocol(deviceConfig);
            // The fixed sleep blocks the caller for 2000 ms to give the server time to come up and
            // register the device's channel.
            Thread.sleep(TIME_OUT_MILL);
            channelVo = udpMap.get(deviceName);
        }
        return channelVo;
    }

    /**
     * A plain lookup that never starts a server, returning null for an unknown device.
     */
    public static ChannelVo getUdpChannel(String deviceName) {
        return udpMap.get(deviceName);
    }

    public static ChannelHandlerContext getTcpChannel(String deviceName, DeviceConfig deviceConfig) throws Exception {
        ChannelHandlerContext handlerContext = tcpMap.get(deviceName);
        if (handlerContext == null) {
            initServerProtocol(deviceConfig);
            Thread.sleep(TIME_OUT_MILL);
            handlerContext = tcpMap.get(deviceName);
        }
        return handlerContext;
    }

    private static void initServerProtocol(DeviceConfig deviceConfig) throws Exception {
        // Servers are keyed by the device's port resource, so devices on the same port share one
        // server.
        AbstractServer server = (AbstractServer) ProtocolRunner.PORT_AND_SERVER_MAP.get(deviceConfig.getPortResource());
        if (server == null) {
            ProtocolRunner protocolRunner = Objects.requireNonNull(SpringContextUtil.getBean(ProtocolRunner.class));
            ServerProtocol serverProtocol = new ServerProtocol(deviceConfig);
            serverProtocol.setConfigList(List.of(deviceConfig));
            protocolRunner.initServerProtocol(List.of(serverProtocol));
        } else {
            // The contains check relies on DeviceConfig equality and keeps repeated lookups from
            // adding the same device twice.
            if (!server.getConfigList().contains(deviceConfig)) {
                server.getConfigList().add(deviceConfig);
            }
        }
    }

    /**
     * Returns true only for a null channel, after logging a warning under the device's name.
     */
    public static boolean invalidChannel(Object channel, String deviceName) throws Exception {
        if (null == channel) {
            LogUtil.warn(deviceName, "[CHANNEL]: deviceName={} channel is null", deviceName);
            return true;
        }
        return false;
    }
}
