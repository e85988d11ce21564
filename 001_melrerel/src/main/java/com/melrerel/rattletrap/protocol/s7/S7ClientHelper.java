package com.melrerel.rattletrap.protocol.s7;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.MultiAddressRead;
import com.github.xingshuangs.iot.protocol.s7.service.MultiAddressWrite;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.s7.enums.S7DeviceModelEnum;
import com.melrerel.rattletrap.runner.ProtocolRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 西门子S7客户端管理
 * 地址格式(不区分大小写): DB1.DBX0.1 / DB1.0.1 / M0.1 / I0.0 / Q0.0 / V0.1 -> 位(0/1);
 * DB1.DBB0 / MB0 / VB0 -> 字节(0~255); DB1.DBW0 / DB1.0 / MW0 / M0 / VW0 -> 字(INT, 有符号16位);
 * DB1.DBD0 / MD0 / VD0 -> 双字(DINT, 有符号32位)
 */
@Component
public class S7ClientHelper {

    private static final Logger log = LoggerFactory.getLogger(S7ClientHelper.class);

    private static final String KEY = "siemens_s7:cmd:";

    private static final int CONNECT_TIMEOUT = 3000;

    private static final int RECEIVE_TIMEOUT = 3000;

    private static final int RACK = 0;

    private static final int SLOT = 1;

    private static final int S300_SLOT = 2;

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
     * 创建并连接 ip:port 的S7客户端, 已存在则只登记设备
     * 连接失败时客户端仍保留, 下次读写时自动重连
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public void connect(List<DeviceConfig> deviceConfigs, String ip, Integer port) throws Exception {
        String host = getHost(ip, port);
        for (DeviceConfig deviceConfig : deviceConfigs) {
            if (null != deviceConfig.getDeviceName()) {
                DEVICE_NAME_AND_HOST_MAP.put(deviceConfig.getDeviceName(), host);
            }
        }
        if (HOST_AND_S7_PLC_MAP.containsKey(host)) {
            return;
        }

        String moduleName = ProtocolRunner.PREFIX_SIEMENS_S7_CLIENT + ip + "_" + port;
        EPlcType plcType;
        try {
            plcType = getPlcType(deviceConfigs);
        } catch (Exception e) {
            String msg = String.format("[SIEMENS_S7][CONNECT][ERROR]: host=%s error=%s", host, e.getMessage());
            syncInitResInfo(moduleName, ResultEnum.ERROR.getCode(), msg);
            throw new Exception(msg, e);
        }

        int slot = EPlcType.S300 == plcType ? S300_SLOT : SLOT;
        S7PLC s7PLC = new S7PLC(plcType, ip, port, RACK, slot);
        s7PLC.setConnectTimeout(CONNECT_TIMEOUT);
        s7PLC.setReceiveTimeout(RECEIVE_TIMEOUT);
        HOST_AND_S7_PLC_MAP.put(host, s7PLC);

        try {
            s7PLC.connect();
        } catch (Exception e) {
            String msg = String.format("[SIEMENS_S7][CONNECT][ERROR]: host=%s plcType=%s rack=%s slot=%s error=%s",
                    host, plcType, RACK, slot, e.getMessage());
            syncInitResInfo(moduleName, ResultEnum.ERROR.getCode(), msg);
            throw new Exception(msg, e);
        }
        syncInitResInfo(moduleName, ResultEnum.SUCCESS.getCode(), ResultEnum.SUCCESS.getMessage());
        log.info("[SIEMENS_S7][CONNECT][SUCCESS]: host={} plcType={} rack={} slot={}", host, plcType, RACK, slot);
    }

    /**
     * 读取多个地址
     *
     * @return address --> value
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public JSONObject readSync(String ip, Integer port, DeviceConfig deviceConfig, String... addresses) throws Exception {
        JSONObject res = new JSONObject(true);
        Set<String> addressSet = new LinkedHashSet<>();
        if (null != addresses) {
            for (String address : addresses) {
                if (StringUtil.isNotBlank(address)) {
                    addressSet.add(address);
                }
            }
        }
        if (addressSet.isEmpty()) {
            return res;
        }

        String host = getHost(ip, port);
        S7PLC s7PLC = getClient(ip, port, deviceConfig);
        List<String> addressList = new ArrayList<>(addressSet);
        List<S7DataTypeEnum> typeList = new ArrayList<>(addressList.size());
        MultiAddressRead multiAddressRead = new MultiAddressRead();
        for (String address : addressList) {
            S7DataTypeEnum dataType = S7DataTypeEnum.of(address);
            typeList.add(dataType);
            multiAddressRead.addData(normalize(address), dataType.getByteSize());
        }

        List<byte[]> dataList;
        try {
            dataList = s7PLC.readMultiByte(multiAddressRead);
        } catch (Exception e) {
            String msg = String.format("[SIEMENS_S7][READ][ERROR]: host=%s addresses=%s error=%s", host, addressList, e.getMessage());
            throw new Exception(msg, e);
        }
        if (null == dataList || dataList.size() != addressList.size()) {
            String msg = String.format("[SIEMENS_S7][READ][ERROR]: host=%s addresses=%s response size=%s", host, addressList,
                    null == dataList ? null : dataList.size());
            throw new Exception(msg);
        }

        for (int i = 0; i < addressList.size(); i++) {
            String address = addressList.get(i);
            res.put(address, typeList.get(i).toValue(dataList.get(i), address));
        }
        log.debug("[SIEMENS_S7][READ]: host={} res={}", host, res);
        return res;
    }

    /**
     * 写入多个地址, request: address --> value
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public void writeSync(String ip, Integer port, JSONObject request, DeviceConfig deviceConfig) throws Exception {
        String host = getHost(ip, port);
        if (null == request || request.isEmpty()) {
            throw new Exception(String.format("[SIEMENS_S7][WRITE][ERROR]: host=%s request is empty", host));
        }

        MultiAddressWrite multiAddressWrite = new MultiAddressWrite();
        for (Map.Entry<String, Object> entry : request.entrySet()) {
            String address = entry.getKey();
            Object value = entry.getValue();
            if (null == value) {
                throw new Exception(String.format("[SIEMENS_S7][WRITE][ERROR]: host=%s address=%s value is null", host, address));
            }
            long longValue = value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : request.getLongValue(address);
            String s7Address = normalize(address);
            switch (S7DataTypeEnum.of(address)) {
                case BOOL:
                    multiAddressWrite.addBoolean(s7Address, longValue != 0);
                    break;
                case BYTE:
                    multiAddressWrite.addByte(s7Address, (byte) longValue);
                    break;
                case DWORD:
                    multiAddressWrite.addInt32(s7Address, (int) longValue);
                    break;
                default:
                    multiAddressWrite.addInt16(s7Address, (short) longValue);
                    break;
            }
        }

        S7PLC s7PLC = getClient(ip, port, deviceConfig);
        try {
            s7PLC.writeMultiData(multiAddressWrite);
        } catch (Exception e) {
            String msg = String.format("[SIEMENS_S7][WRITE][ERROR]: host=%s request=%s error=%s", host, request, e.getMessage());
            throw new Exception(msg, e);
        }
        log.debug("[SIEMENS_S7][WRITE]: host={} deviceName={} request={}", host,
                null == deviceConfig ? null : deviceConfig.getDeviceName(), request);
    }

    /**
     * 按每个设备的 statusParse.status (key --> address) 从读取结果生成设备状态
     */
    public void updateDeviceStatus(List<DeviceConfig> deviceConfigs, JSONObject status) throws Exception {
        if (null == status) {
            return;
        }
        DeviceStatusReqListener deviceStatusReqListener = Objects.requireNonNull(SpringContextUtil.getBean(DeviceStatusReqListener.class));
        for (DeviceConfig deviceConfig : deviceConfigs) {
            try {
                if (StringUtil.isEmpty(deviceConfig.getStatusParse())) {
                    continue;
                }
                JSONObject statusJson = JSONObject.parseObject(deviceConfig.getStatusParse(), Feature.OrderedField)
                        .getJSONObject("status");
                if (null == statusJson || statusJson.isEmpty()) {
                    continue;
                }
                JSONObject deviceStatus = new JSONObject(true);
                for (Map.Entry<String, Object> entry : statusJson.entrySet()) {
                    Object address = entry.getValue();
                    if (address instanceof String && status.containsKey(address)) {
                        deviceStatus.put(entry.getKey(), status.get(address));
                    } else {
                        log.warn("[SIEMENS_S7][STATUS]: deviceName={} key={} address={} not read",
                                deviceConfig.getDeviceName(), entry.getKey(), address);
                    }
                }
                deviceStatusReqListener.updateDeviceStatus(deviceConfig, deviceStatus);
            } catch (Exception e) {
                String msg = String.format("doDeviceStatus deviceName=%s", deviceConfig.getDeviceName());
                LoggerUtil.logError(msg, e);
            }
        }
    }

    private S7PLC getClient(String ip, Integer port, DeviceConfig deviceConfig) throws Exception {
        String host = getHost(ip, port);
        S7PLC s7PLC = HOST_AND_S7_PLC_MAP.get(host);
        if (null == s7PLC && null != deviceConfig) {
            connect(List.of(deviceConfig), ip, port);
            s7PLC = HOST_AND_S7_PLC_MAP.get(host);
        }
        if (null == s7PLC) {
            throw new Exception(String.format("[SIEMENS_S7][CLIENT][NOT_FOUND]: host=%s", host));
        }
        return s7PLC;
    }

    private EPlcType getPlcType(List<DeviceConfig> deviceConfigs) throws Exception {
        String deviceModel = null;
        for (DeviceConfig deviceConfig : deviceConfigs) {
            if (StringUtil.isNotBlank(deviceConfig.getDeviceModel())) {
                deviceModel = deviceConfig.getDeviceModel();
                break;
            }
        }
        if (null == deviceModel) {
            throw new Exception("deviceModel is empty, e.g. S1200");
        }
        String model = deviceModel.trim().toUpperCase().replace(" ", "").replace('_', '-');
        if (model.startsWith("S7-")) {
            model = "S" + model.substring(3);
        }
        EPlcType plcType = S7DeviceModelEnum.PLC_TYPE_MAP.get(model);
        if (null == plcType) {
            throw new Exception(String.format("unknown deviceModel=%s, supported=%s", deviceModel,
                    S7DeviceModelEnum.PLC_TYPE_MAP.keySet()));
        }
        return plcType;
    }

    private void syncInitResInfo(String moduleName, Integer code, String msg) {
        try {
            rattletrapInitHelper.syncInitResInfo(moduleName, code, msg);
        } catch (Exception e) {
            LoggerUtil.logError("syncInitResInfo", e);
        }
    }

    private static String getHost(String ip, Integer port) {
        return ip + ":" + port;
    }

    private static String normalize(String address) {
        return address.trim().toUpperCase();
    }

    /**
     * 按地址写法确定的数据类型
     */
    private enum S7DataTypeEnum {

        BOOL(1),

        BYTE(1),

        WORD(2),

        DWORD(4);

        private final int byteSize;

        S7DataTypeEnum(int byteSize) {
            this.byteSize = byteSize;
        }

        public int getByteSize() {
            return byteSize;
        }

        public static S7DataTypeEnum of(String address) {
            String s7Address = normalize(address);
            String[] segments = s7Address.split("\\.");
            if (s7Address.startsWith("DB")) {
                if (segments.length < 2) {
                    throw new IllegalArgumentException("invalid S7 address: " + address);
                }
                if (segments.length >= 3) {
                    return BOOL;
                }
                return ofSizeLetter(segments[1], 2);
            }
            if (segments.length >= 2) {
                return BOOL;
            }
            return ofSizeLetter(segments[0], 1);
        }

        private static S7DataTypeEnum ofSizeLetter(String segment, int index) {
            if (segment.length() > index) {
                switch (segment.charAt(index)) {
                    case 'X':
                        return BOOL;
                    case 'B':
                        return BYTE;
                    case 'W':
                        return WORD;
                    case 'D':
                        return DWORD;
                    default:
                        break;
                }
            }
            return WORD;
        }

        public Integer toValue(byte[] data, String address) throws Exception {
            if (null == data || data.length < byteSize) {
                throw new Exception(String.format("[SIEMENS_S7][READ][ERROR]: address=%s data length=%s < %s",
                        address, null == data ? 0 : data.length, byteSize));
            }
            switch (this) {
                case BOOL:
                    return (data[0] >> getBitIndex(address)) & 0x01;
                case BYTE:
                    return data[0] & 0xFF;
                case DWORD:
                    return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                default:
                    return (int) (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            }
        }

        private static int getBitIndex(String address) {
            String[] segments = normalize(address).split("\\.");
            int minSegments = normalize(address).startsWith("DB") ? 3 : 2;
            if (segments.length < minSegments) {
                return 0;
            }
            int bitIndex = Integer.parseInt(segments[segments.length - 1].replaceAll("\\D", ""));
            if (bitIndex > 7) {
                throw new IllegalArgumentException("invalid S7 bit index: " + address);
            }
            return bitIndex;
        }
    }
}
