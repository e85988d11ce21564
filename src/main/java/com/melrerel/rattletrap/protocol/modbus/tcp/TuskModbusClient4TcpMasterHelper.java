/*
 * Keeps one shared Modbus TCP master client for each "ip:port" host, built lazily, and records
 * which host each device name belongs to. createConnection builds a client for a device's host
 * when none exists. getChannelSender then follows device name to host, host to client and client
 * to Netty channel, and checks that channel before wrapping it. The three public static maps are
 * shared by all callers, and a device name must be in deviceNameAndHostMap before getChannelSender
 * can find it. updateDeviceStatus hands one register array to the status listener for each config.
 */
package com.melrerel.rattletrap.protocol.modbus.tcp;

import com.github.zengfr.easymodbus4j.client.ModbusClient4TcpMaster;
import com.github.zengfr.easymodbus4j.client.ModbusClientTcpFactory;
import com.github.zengfr.easymodbus4j.handle.impl.ModbusMasterResponseHandler;
import com.github.zengfr.easymodbus4j.handler.ModbusResponseHandler;
import com.github.zengfr.easymodbus4j.sender.ChannelSender;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;

import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义modbus客户端 帮助类
 */
public class TuskModbusClient4TcpMasterHelper {

    private static final Logger log = LoggerFactory.getLogger(TuskModbusClient4TcpMasterHelper.class);

    /**
     * Maps a device name to its "ip:port" key; a later put for the same name replaces the earlier
     * host.
     */
    public static ConcurrentHashMap<String, String> deviceNameAndHostMap = new ConcurrentHashMap<>();
    /**
     * Maps a host key to its one master client; getInstance and createConnection build a new
     * client only when the key is absent here.
     */
    public static ConcurrentHashMap<String, ModbusClient4TcpMaster> hostAndMasterClientMap = new ConcurrentHashMap<>();
    /**
     * Maps a host key to the config list in use when that host's client was built.
     */
    public static ConcurrentHashMap<String, List<DeviceConfig>> hostAndDeviceConfigListMap = new ConcurrentHashMap<>();

    /**
     * A cached client for the host is returned as is, and the given configs and offset are then
     * ignored. Otherwise it builds a response processor holding the configs and offset, wraps it
     * in the library's master handler, and creates the client through the factory. It then
     * registers every device name and caches the client and list. For example, port 502 gives the
     * key "<ip>:502" and the init report key "MODBUS_CLIENT_<ip>_502".
     */
    public static ModbusClient4TcpMaster getInstance(List<DeviceConfig> configList, String ip, int port, short transactionIdentifierOffset) throws Exception {
        String host = ip + ":" + port;
        if (hostAndMasterClientMap.containsKey(host)) {
            return hostAndMasterClientMap.get(host);
        }

        TuskModbusMasterResponseProcessor tuskModbusMasterResponseProcessor = new TuskModbusMasterResponseProcessor(transactionIdentifierOffset);
        tuskModbusMasterResponseProcessor.setConfigList(configList);

        ModbusResponseHandler responseHandler = new ModbusMasterResponseHandler(tuskModbusMasterResponseProcessor);
        ModbusClient4TcpMaster modbusClient4TcpMaster = ModbusClientTcpFactory.getInstance().createClient4Master(ip, port, responseHandler);

        for (DeviceConfig config : configList) {
            deviceNameAndHostMap.put(config.getDeviceName(), host);
        }

        hostAndMasterClientMap.put(host, modbusClient4TcpMaster);
        hostAndDeviceConfigListMap.put(host, configList);

        RattletrapInitHelper rattletrapInitHelper = SpringContextUtil.getBean(RattletrapInitHelper.class);
        // The init helper bean may be absent; the report is then skipped, but the client is still
        // cached and returned.
        if (null!=rattletrapInitHelper){
            rattletrapInitHelper.syncInitResInfo("MODBUS_CLIENT_" + ip + "_" + port, ResultEnum.SUCCESS);
        }

        return modbusClient4TcpMaster;
    }

    /**
     * With doActivity true, it first makes sure the host has a client. Each later lookup throws a
     * message naming the step that failed: no host for the device, no client for the host, a null
     * channel, or a channel that is not active, open or writable. A sender bound to the channel
     * and deviceId is returned only when every check passes.
     */
    public static ChannelSender getChannelSender(DeviceConfig deviceConfig, short deviceId, boolean doActivity) throws Exception {
        if (doActivity) {
            createConnection(deviceConfig);
        }

        String deviceName = deviceConfig.getDeviceName();
        String host = deviceNameAndHostMap.get(deviceName);
        if (StringUtil.isEmpty(host)) {
            throw new Exception("deviceName=" + deviceName + " host is empty");
        }

        ModbusClient4TcpMaster modbusClient4TcpMaster = hostAndMasterClientMap.get(host);
        if (null == modbusClient4TcpMaster) {
            throw new Exception("host=" + host + " modbusClient is null");
        }

        Channel channel = modbusClient4TcpMaster.getChannel();
        if (null == channel) {
            throw new Exception("deviceName=" + deviceName + " channel is null, please check device or network");
        }
        if (!channel.isActive()) {
            throw new Exception("deviceName=" + deviceName + " channel is not active and reconnect, please check device or network");
        }
        if (!channel.isOpen()) {
            throw new Exception("deviceName=" + deviceName + " channel is not open, please check device or network");
        }
        if (!channel.isWritable()) {
            throw new Exception("deviceName=" + deviceName + " channel is not writable, please check device or network");
        }

        return new ChannelSender(channel, deviceId);
    }

    public static void createConnection(DeviceConfig deviceConfig) throws Exception {
        String host = deviceConfig.getIp() + ":" + deviceConfig.getPort();

        // When no list is stored for the host, a one-element list holding this device is used, so
        // the new processor still sees at least this config.
        List<DeviceConfig> deviceConfigList = hostAndDeviceConfigListMap.get(host);
        if (CollectionUtil.isEmpty(deviceConfigList)) {
            deviceConfigList = List.of(deviceConfig);
        }

        ModbusClient4TcpMaster modbusClient4TcpMaster = hostAndMasterClientMap.get(host);
        if (null == modbusClient4TcpMaster) {
            // The key is split back into ip and port, and the transaction identifier offset is
            // fixed at 0. The returned client is not kept here; callers read it from the map.
            getInstance(deviceConfigList, host.split(":")[0], Integer.parseInt(host.split(":")[1]), (short) 0);

            // Waits two seconds after creating a client, before callers such as getChannelSender
            // check its channel; this step is skipped when the host already had a client.
            Thread.sleep(2000);
        }
        // Registers the device even when its host's client was built for other configs, so
        // getChannelSender can resolve this name.
        deviceNameAndHostMap.put(deviceConfig.getDeviceName(), host);
    }

    /**
     * 释放设备连接，当前不做任何处理
     */
    public static void releaseConnection(String deviceName) throws Exception {
    }

    /**
     * modbus_station设备状态  更新
     */
    public static void updateDeviceStatus(List<DeviceConfig> deviceConfigs, int[] registers) throws Exception {
        // The listener is looked up by bean name once and gets the same registers array for every
        // config; an error for one device is logged with its name, and the loop moves on to the
        // next.
        DeviceStatusReqListener deviceStatusReqListener = (DeviceStatusReqListener) SpringContextUtil.getBean("deviceStatusReqListener");

        for (DeviceConfig deviceConfig : deviceConfigs) {
            try {
                deviceStatusReqListener.doDeviceStatus(deviceConfig, registers);
            } catch (Exception e) {
                String msg = String.format("doDeviceStatus deviceName=%s", deviceConfig.getDeviceName());
                LoggerUtil.logError(msg, e);
            }
        }
    }

}
