package com.melrerel.rattletrap.protocol.s7;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.s7.enums.S7DeviceModelEnum;
import com.melrerel.rattletrap.runner.ProtocolRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 西门子S7客户端管理, 地址的数据类型由写法决定: 带位号(DB1.DBX0.1, M0.1)为位, DBB/MB为字节, DBD/MD为双字, 其余为字
 */
@Component
public class S7ClientHelper {

    private static final Logger log = LoggerFactory.getLogger(S7ClientHelper.class);

    private static final String KEY = "siemens_s7:cmd:";

    /**
     * deviceName --> ip:port
     */
    public static final Map<String, String> DEVICE_NAME_AND_HOST_MAP = new ConcurrentHashMap<>();

    /**
     * ip:port --> S7PLC
     */
    public static final Map<String, S7PLC> HOST_AND_S7_PLC_MAP = new ConcurrentHashMap<>();

    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;

    /**
     * Device names are mapped to the host before the connect attempt, so they stay mapped even if
     * it fails. The PLC type comes from the first device only. An empty list throws inside the
     * try, so that failure is still reported.
     */
    public void connect(List<DeviceConfig> deviceConfigs, String ip, Integer port) throws Exception {
        String host = ip + ":" + port;
        deviceConfigs.forEach(deviceConfig -> DEVICE_NAME_AND_HOST_MAP.put(deviceConfig.getDeviceName(), host));
        String moduleName = ProtocolRunner.PREFIX_SIEMENS_S7_CLIENT + ip + "_" + port;
        try {
            String deviceModel = deviceConfigs.get(0).getDeviceModel();
            EPlcType plcType = S7DeviceModelEnum.PLC_TYPE_MAP.get(deviceModel);
            Assert.notNull(plcType, "deviceModel={} is not one of {}", deviceModel, S7DeviceModelEnum.PLC_TYPE_MAP.keySet());
            S7PLC s7PLC = new S7PLC(plcType, ip, port);
            HOST_AND_S7_PLC_MAP.put(host, s7PLC);
            s7PLC.connect();
            rattletrapInitHelper.syncInitResInfo(moduleName, ResultEnum.SUCCESS);
            log.info("[SIEMENS_S7][CONNECT][SUCCESS]: host={} plcType={}", host, plcType);
        } catch (Exception e) {
            // The init result is recorded on both paths, and the exception is rethrown.
            rattletrapInitHelper.syncInitResInfo(moduleName, ResultEnum.ERROR.getCode(), e.getMessage());
            throw e;
        }
    }

    /**
     * @return address --> value
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public JSONObject readSync(String ip, Integer port, DeviceConfig deviceConfig, String... addresses) throws Exception {
        S7PLC s7PLC = getClient(ip, port, deviceConfig);
        // An ordered JSONObject keeps results in the order the addresses were given. A repeated
        // address keeps one entry.
        JSONObject res = new JSONObject(true);
        for (String address : addresses) {
            switch (getType(address)) {
                case 'X':
                    res.put(address, s7PLC.readBoolean(address) ? 1 : 0);
                    break;
                case 'B':
                    // Masking makes the byte unsigned, e.g. 0xFF reads as 255 instead of -1.
                    res.put(address, s7PLC.readByte(address) & 0xFF);
                    break;
                case 'D':
                    res.put(address, s7PLC.readInt32(address));
                    break;
                default:
                    // Words are returned sign-extended as int, e.g. 0xFFFF reads as -1.
                    res.put(address, (int) s7PLC.readInt16(address));
            }
        }
        return res;
    }

    /**
     * @param request address --> value
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public void writeSync(String ip, Integer port, JSONObject request, DeviceConfig deviceConfig) throws Exception {
        S7PLC s7PLC = getClient(ip, port, deviceConfig);
        for (String address : request.keySet()) {
            Object raw = request.get(address);
            // Booleans become 1 or 0; other values go through getIntValue. The casts below keep
            // only the low bits: 300 written to a byte stores 44, and 70000 written to a word
            // stores 4464.
            int value = raw instanceof Boolean ? ((Boolean) raw ? 1 : 0) : request.getIntValue(address);
            switch (getType(address)) {
                case 'X':
                    // Any nonzero value writes true.
                    s7PLC.writeBoolean(address, value != 0);
                    break;
                case 'B':
                    s7PLC.writeByte(address, (byte) value);
                    break;
                case 'D':
                    s7PLC.writeInt32(address, value);
                    break;
                default:
                    s7PLC.writeInt16(address, (short) value);
            }
        }
        log.debug("[SIEMENS_S7][WRITE]: host={}:{} deviceName={} request={}", ip, port, deviceConfig.getDeviceName(), request);
    }

    /**
     * 按各设备 statusParse.status (key --> address) 取读取结果更新设备状态
     */
    public void updateDeviceStatus(List<DeviceConfig> deviceConfigs, JSONObject status) throws Exception {
        // A failure for one device is logged and the loop goes on to the next.
        DeviceStatusReqListener deviceStatusReqListener = SpringContextUtil.getBean(DeviceStatusReqListener.class);
        for (DeviceConfig deviceConfig : deviceConfigs) {
            try {
                JSONObject deviceStatus = JSON.parseObject(deviceConfig.getStatusParse()).getJSONObject("status");
                // Each key's address is replaced with the value read for that address. An address
                // missing from status gives null.
                deviceStatus.replaceAll((key, address) -> status.get(address));
                deviceStatusReqListener.updateDeviceStatus(deviceConfig, deviceStatus);
            } catch (Exception e) {
                LoggerUtil.logError(String.format("doDeviceStatus deviceName=%s", deviceConfig.getDeviceName()), e);
            }
        }
    }

    /**
     * An unknown host is connected on demand, taking the PLC type from this device's model only.
     */
    private S7PLC getClient(String ip, Integer port, DeviceConfig deviceConfig) throws Exception {
        if (!HOST_AND_S7_PLC_MAP.containsKey(ip + ":" + port)) {
            connect(List.of(deviceConfig), ip, port);
        }
        return HOST_AND_S7_PLC_MAP.get(ip + ":" + port);
    }

    /**
     * X 位, B 字节, W 字, D 双字
     */
    private static char getType(String address) {
        // Examples: DB1.DBX0.1 and M0.1 give X because of the bit part. DB1.DBW4 gives W, MD10
        // gives D and MB2 gives B. An address starting with DB must contain a dot, or parts[1] is
        // out of range.
        String upper = address.toUpperCase();
        boolean db = upper.startsWith("DB");
        String[] parts = upper.split("\\.");
        if (parts.length > (db ? 2 : 1)) {
            return 'X';
        }
        String area = db ? parts[1] : parts[0];
        int index = db ? 2 : 1;
        // Areas too short to hold a type letter, and letters outside XBWD, fall back to word.
        char type = area.length() > index ? area.charAt(index) : 'W';
        return "XBWD".indexOf(type) >= 0 ? type : 'W';
    }
}
