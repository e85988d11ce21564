/*
 * Builds Modbus RTU request frames from JSON field templates held in a TuskPlcConfig, and parses
 * response bytes back into per-field JSON using the matching response template. The command type
 * of the config's current request (read, write or handshake) picks the template pair, so
 * setCurrentRequestCmd must run before encoding or decoding. readSync and writeSync take a
 * Redisson lock per device id and load a fresh config from the template file. They record that
 * config in the shared static map, then send the frame Base64-wrapped inside a JSON control-box
 * command over UDP and wait up to TIME_OUT for a JSONObject reply. Each call returns a string map
 * holding device_info, req, rsp, value or error entries.
 */
package com.melrerel.rattletrap.protocol.modbus.rtu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.redis.util.RedissonUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdTypeEnum;
import com.melrerel.rattletrap.protocol.ChannelVo;
import com.melrerel.rattletrap.protocol.controlbox.DeviceHelper;
import com.melrerel.rattletrap.protocol.controlbox.TuskCtrBoxSendCmd;
import com.melrerel.rattletrap.protocol.modbus.Crc16ModbusUtil;
import com.melrerel.rattletrap.protocol.modbus.ModbusFunctionEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ModbusRtuHelper {
    private static final Logger log = LoggerFactory.getLogger(ModbusRtuHelper.class);

    /**
     * Lock-name prefix; appending the device id serialises calls for the same device while letting
     * different devices run in parallel.
     */
    private static final String KEY = "modbus_rtu:cmd:";
    /**
     * Wait limit handed to PromiseHelper.sendSyncUdp; its unit is whatever that method applies.
     */
    private static final long TIME_OUT = 2L;

    public static final int MODBUS_RTU_MSG_HEAD_LENGTH = 2;

    /**
     * 控制器设备连接信息
     */
    public static Map<String, TuskPlcConfig> TUSK_PLC_CONFIG_MAP = Collections.synchronizedMap(new HashMap<>());


    /**
     * Demo run: encodes a read of 3 values at address 40001, then decodes a hand-built response
     * whose CRC is computed here and appended.
     */
    public static void main(String[] args) throws Exception {
        TuskPlcConfig tuskPlcConfig = new TuskPlcConfig();
        TuskPlcCmdHelper.refreshPlcConfig(tuskPlcConfig, "ModbusRtuMsgTemplate.json");

        // 封装命令
        TuskPlcCmd tuskPlcCmd = new TuskPlcCmd();
        // The type is set before setCurrentRequestCmd because getEncodeData and decode both
        // dispatch on the config's current command, not on the argument.
        tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.READ.getType());
        tuskPlcCmd.setAddress("40001");
        tuskPlcCmd.setQuantityOfCoils(3);
        tuskPlcConfig.setCurrentRequestCmd(tuskPlcCmd);

        byte[] cmd = getEncodeData(tuskPlcCmd, tuskPlcConfig);
        log.info("cmd={}", ByteUtil.bytesToHexString(cmd));

        String hexString = "010306000100020005";
        // Two hex characters per byte, so the 18-character string yields 9 bytes, each pair parsed
        // in base 16.
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            data[i] = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        byte[] crcBytes = ModbusRtuHelper.getCrcBytes(data);
        // 9 data bytes plus 2 CRC bytes give an 11-byte frame.
        byte[] message = new byte[data.length + crcBytes.length];
        System.arraycopy(data, 0, message, 0, data.length);
        System.arraycopy(crcBytes, 0, message, data.length, crcBytes.length);

        ByteBuf byteBuf = Unpooled.buffer();
        byteBuf.writeBytes(message);
        JSONObject res = decode(byteBuf, tuskPlcConfig);
        String response = TuskPlcCmdHelper.getCmdRspMsg(res);
        log.info("res={}", response);
    }

    /**
     * 获取读写数据模板数据
     */
    public static byte[] getEncodeData(TuskPlcCmd tuskPlcCmd, TuskPlcConfig tuskPlcConfig) throws Exception {
        // The template is chosen from the config's current command; the tuskPlcCmd argument only
        // supplies values for referenced fields. A null current command or an unrecognised type
        // throws with the device name, ip and port in the message.
        TuskPlcCmd currentRequestCmd = tuskPlcConfig.getCurrentRequestCmd();
        if (null == currentRequestCmd) {
            String msg = String.format("currentRequestCmd is nonexistent, deviceName=%s ip=%s port=%s"
                    , tuskPlcConfig.getDeviceName(), tuskPlcConfig.getIp(), tuskPlcConfig.getPort());
            throw new Exception(msg);
        }
        if (TuskPlcCmdTypeEnum.READ.getType().equals(currentRequestCmd.getCmdType())) {
            return ModbusRtuHelper.doReqMsg(tuskPlcCmd, tuskPlcConfig.getPlcReadReqTemplate());
        } else if (TuskPlcCmdTypeEnum.WRITE.getType().equals(currentRequestCmd.getCmdType())) {
            return ModbusRtuHelper.doReqMsg(tuskPlcCmd, tuskPlcConfig.getPlcWriteReqTemplate());
        } else if (TuskPlcCmdTypeEnum.HANDSHAKE.getType().equals(currentRequestCmd.getCmdType())) {
            return ModbusRtuHelper.doReqMsg(tuskPlcCmd, tuskPlcConfig.getPlcHandshakeReqTemplate());
        } else {
            String msg = String.format("currentRequestCmdType=[%s] is invalid, deviceName=%s ip=%s port=%s"
                    , currentRequestCmd.getCmdType(), tuskPlcConfig.getDeviceName(), tuskPlcConfig.getIp(), tuskPlcConfig.getPort());
            throw new Exception(msg);
        }
    }

    /**
     * 处理命令请求数据
     */
    public static byte[] doReqMsg(TuskPlcCmd tuskPlcCmd, JSONObject plcReqTemplate) throws Exception {
        // Fields are visited in index order 1..size, and each index missing from the template is
        // skipped. Each field is either a CRC over bytes already emitted, a value taken from the
        // command via its reference, or a constant from the template.
        int size = plcReqTemplate.size();
        List<Byte> byteList = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            JSONObject fieldTemplate = TuskPlcCmdHelper.getFieldTemplate(plcReqTemplate, i);
            if (null == fieldTemplate) {
                continue;
            }
            // A CRC field covers only bytes appended before it, so it must come after them in
            // index order. For example, checkStart 0 and checkLength 6 over a 6-byte header append
            // 2 CRC bytes, giving an 8-byte frame. A range past the bytes so far makes
            // byteList.get throw.
            Integer crcCheckStart = fieldTemplate.getInteger("checkStart");
            if (null != crcCheckStart) {
                Integer crcCheckLength = fieldTemplate.getInteger("checkLength");
                // checkLength is unboxed here, so a CRC field without checkLength throws
                // NullPointerException.
                byte[] checkData = new byte[crcCheckLength];
                for (int j = 0; j < crcCheckLength; j++) {
                    checkData[j] = byteList.get(j + crcCheckStart);
                }
                byte[] crcBytes = getCrcBytes(checkData);
                for (byte b : crcBytes) {
                    byteList.add(b);
                }
            } else {
                // A non-empty reference makes TuskPlcCmdHelper pull the value from the command;
                // otherwise the template's own value is encoded.
                String reference = fieldTemplate.getString("reference");
                if (!StringUtil.isEmpty(reference)) {
                    byte[] data = TuskPlcCmdHelper.getByteArrayValue(fieldTemplate, reference, tuskPlcCmd);
                    for (byte b : data) {
                        byteList.add(b);
                    }
                } else {
                    byte[] data = TuskPlcCmdHelper.getByteArrayValue(fieldTemplate);
                    for (byte b : data) {
                        byteList.add(b);
                    }
                }
            }
        }
        // Unboxes the collected bytes into the array that goes on the wire.
        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = byteList.get(i);
        }
        return bytes;
    }

    /**
     * 处理响应字节数据
     */
    public static JSONObject decode(ByteBuf in, TuskPlcConfig tuskPlcConfig) {
        // Never throws. Failures are logged and reported under "error", a message-less exception
        // becomes the text NullPointerException, and success leaves "error" empty.
        JSONObject res = new JSONObject();
        try {
            TuskPlcCmd currentRequestCmd = tuskPlcConfig.getCurrentRequestCmd();
            if (null == currentRequestCmd) {
                String msg = String.format("currentRequestCmd is nonexistent, deviceName=%s ip=%s port=%s"
                        , tuskPlcConfig.getDeviceName(), tuskPlcConfig.getIp(), tuskPlcConfig.getPort());
                throw new Exception(msg);
            }
            if (TuskPlcCmdTypeEnum.READ.getType().equals(currentRequestCmd.getCmdType())) {
                doRspMsg(in, tuskPlcConfig.getPlcReadRspTemplate(), tuskPlcConfig, res);
            } else if (TuskPlcCmdTypeEnum.WRITE.getType().equals(currentRequestCmd.getCmdType())) {
                doRspMsg(in, tuskPlcConfig.getPlcWriteRspTemplate(), tuskPlcConfig, res);
            } else if (TuskPlcCmdTypeEnum.HANDSHAKE.getType().equals(currentRequestCmd.getCmdType())) {
                doRspMsg(in, tuskPlcConfig.getPlcHandshakeRspTemplate(), tuskPlcConfig, res);
            } else {
                String msg = String.format("currentRequestCmdType=[%s] is invalid, deviceName=%s ip=%s port=%s"
                        , currentRequestCmd.getCmdType(), tuskPlcConfig.getDeviceName(), tuskPlcConfig.getIp(), tuskPlcConfig.getPort());
                throw new Exception(msg);
            }
        } catch (Exception e) {
            LoggerUtil.logError("decode", e);
            res.put("error", null == e.getMessage() ? "NullPointerException" : e.getMessage());
        }
        return res;
    }

    /**
     * 处理响应命令数据
     */
    private static void doRspMsg(ByteBuf in, JSONObject plcRspTemplate, TuskPlcConfig tuskPlcConfig, JSONObject res) throws Exception {
        // Rejects the buffer before reading anything if it is shorter than the header length
        // declared by the template.
        if (in.readableBytes() < TuskPlcCmdHelper.getMsgHeaderLength(plcRspTemplate)) {
            String msg = String.format("in.readableBytes() < msgHeaderLength=%s"
                    , TuskPlcCmdHelper.getMsgHeaderLength(plcRspTemplate));
            throw new Exception(msg);
        }
        TuskPlcCmd currentRequestCmd = tuskPlcConfig.getCurrentRequestCmd();
        // The mark lets the short-data paths here and in getFieldRspValue rewind to the frame
        // start, leaving the bytes unconsumed for a later attempt.
        in.markReaderIndex();
        int size = plcRspTemplate.size();
        // The requested count scales the length of data fields in getFieldRspValue.
        Integer quantityOfCoils = currentRequestCmd.getQuantityOfCoils();
        for (int i = 1; i <= size; i++) {
            JSONObject fieldTemplate = TuskPlcCmdHelper.getFieldTemplate(plcRspTemplate, i);
            if (null == fieldTemplate) {
                continue;
            }
            byte[] rspValue = getFieldRspValue(fieldTemplate, in, quantityOfCoils);
            String fieldName = fieldTemplate.getString("name");
            // A msgLength field holds how many bytes must still be readable; if fewer remain, the
            // buffer is rewound and decoding stops with an error.
            boolean msgLength = fieldTemplate.getBooleanValue("msgLength");
            if (msgLength) {
                int msgLength2 = TuskPlcCmdHelper.getIntValue(fieldTemplate, rspValue);
                if (in.readableBytes() < msgLength2) {
                    in.resetReaderIndex();
                    String msg = String.format("in.readableBytes() < msgLength=%s", msgLength2);
                    throw new Exception(msg);
                }
            }
            // A check field must equal its expected bytes exactly. On mismatch the buffer is not
            // rewound, so the bytes read so far stay consumed.
            boolean check = fieldTemplate.getBooleanValue("check");
            if (check) {
                byte[] expectedValue = TuskPlcCmdHelper.getFieldExpectedValue(fieldTemplate);
                if (!Arrays.equals(rspValue, expectedValue)) {
                    String msg = String.format("parsing failed index=%s name=%s rspValue=%s expectedValue=%s"
                            , i, fieldTemplate.getString("name")
                            , ByteUtil.bytesToHexString(rspValue)
                            , ByteUtil.bytesToHexString(expectedValue));
                    throw new Exception(msg);
                }
            }
            // 响应结果
            JSONObject rspField = new JSONObject();
            rspField.put("name", fieldName);
            rspField.put("value", rspValue);
            rspField.putAll(fieldTemplate);
            // Each parsed field is stored under the template's own key for index i, keeping the
            // template's keys in the result.
            String field = TuskPlcCmdHelper.getField(plcRspTemplate, i);
            res.put(field, rspField);
        }
        // An empty error marks success; updateResponse treats any non-empty error as failure.
        res.put("error", "");
    }


    /**
     * 获取响应字段值
     */
    public static byte[] getFieldRspValue(JSONObject fieldTemplate, ByteBuf in, Integer quantityOfCoils) throws Exception {
        // Data fields are sized by the request count. For example, byteSize 2 with data true and
        // quantity 3 reads 6 bytes, while a non-data field reads byteSize bytes. A data field with
        // a null count throws on unboxing.
        int byteSize = fieldTemplate.getIntValue("byteSize");
        int size;
        if (fieldTemplate.getBooleanValue("data")) {
            size = byteSize * quantityOfCoils;
        } else {
            size = byteSize;
        }
        if (in.readableBytes() < size) {
            // Rewinds to the last mark, which doRspMsg sets at the start of the frame, before
            // reporting too few bytes.
            in.resetReaderIndex();
            throw new Exception("in.readableBytes() < msgHeaderLength[" + size + "]");
        }
        byte[] data = new byte[size];
        in.readBytes(data);
        return data;
    }

    /**
     * 读取无效字节，异常情况下读取
     */
    private static void readInvalidValue(ByteBuf in, JSONObject plcRspTemplate
            , Integer quantityOfCoils, int index) throws Exception {
        // Consumes the remaining fields from index onward without checking them. A field flagged
        // quantityOfCoils replaces the count used to size the data fields after it.
        int size = plcRspTemplate.size();
        for (int i = index; i <= size; i++) {
            JSONObject fieldTemplate = TuskPlcCmdHelper.getFieldTemplate(plcRspTemplate, i);
            if (null == fieldTemplate) {
                continue;
            }
            byte[] rspValue = getFieldRspValue(fieldTemplate, in, quantityOfCoils);
            if (fieldTemplate.getBooleanValue("quantityOfCoils")) {
                quantityOfCoils = TuskPlcCmdHelper.getIntValue(fieldTemplate, rspValue);
            }
        }
    }

    /**
     * 根据功能码处理特定字段
     */
    private static byte[] findFunctionCode(byte[] rspValue, JSONObject fieldTemplate, ByteBuf in, TuskPlcConfig tuskPlcConfig) throws Exception {
        // Returns the first value whose leading byte is the read-holding-registers or
        // write-single-register code. Otherwise it reads the next value through TuskPlcCmdHelper
        // and recurses, adding one level per skipped value.
        if (rspValue[0] == ModbusFunctionEnum.READ_HOLDING_REGISTERS.getCode()
                || rspValue[0] == ModbusFunctionEnum.WRITE_SINGLE_REGISTER.getCode()) {
            return rspValue;
        } else {
            rspValue = TuskPlcCmdHelper.getFieldRspValue(fieldTemplate, in, tuskPlcConfig);
            return findFunctionCode(rspValue, fieldTemplate, in, tuskPlcConfig);
        }
    }

    /**
     * 获取CRC检验数据
     */
    public static byte[] getCrcBytes(byte[] checkData) {
        // Computes CRC-16/Modbus over the whole array and turns it into 2 bytes through
        // ByteUtil.getBbs, which fixes their order.
        return ByteUtil.getBbs(Crc16ModbusUtil.crc(checkData, checkData.length), 2);
    }

    public static TuskCtrBoxSendCmd getCtxCmd(TuskPlcCmd tuskPlcCmd, TuskPlcConfig plcConfig) throws Exception {
        // Wraps the encoded frame for the control box. target_id is parsed from the device name,
        // so a non-numeric name throws NumberFormatException. send_len is the raw frame length,
        // and data is its Base64 text; an 8-byte frame gives send_len 8 and 12 Base64 characters.
        byte[] sendData = getEncodeData(tuskPlcCmd, plcConfig);
        TuskCtrBoxSendCmd sendCmd = new TuskCtrBoxSendCmd();
        sendCmd.setTarget_id(Integer.valueOf(tuskPlcCmd.getDeviceName()));
        sendCmd.setSend_len(sendData.length);
        String data = Base64.getEncoder().encodeToString(sendData);
        sendCmd.setData(data);
        return sendCmd;
    }

    /**
     * 写数据
     */
    public Map<String, String> writeSync(String deviceId, TuskPlcCmd tuskPlcCmd) {
        // Errors inside the locked section are recorded under "error". A failure of the lock call
        // itself is only logged, so the returned map may be empty.
        Map<String, String> map = new LinkedHashMap<>(2);
        try {
            RedissonUtil.getInstance().runLock(KEY + deviceId, () -> {
                try {
                    // Each call loads a fresh config from the template file, so no per-device
                    // state carries over between calls.
                    TuskPlcConfig plcConfig = getPlcConfigByCmd();
                    map.put("device_info", plcConfig.toString());
                    // Forcing the write type before setCurrentRequestCmd makes getEncodeData and
                    // decode use the write templates whatever type the caller set.
                    tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.WRITE.getType());
                    plcConfig.setCurrentRequestCmd(tuskPlcCmd);
                    // The req entry is a readable name=hex listing built separately from the bytes
                    // actually sent by sendSync.
                    map.put("req", getCmdMsg(tuskPlcCmd, plcConfig.getPlcWriteReqTemplate()));
                    updateResponse(deviceId, tuskPlcCmd, map, plcConfig);
                } catch (Exception e1) {
                    LoggerUtil.logError("writeSync", e1);
                    map.put("error", e1.getMessage() == null ? "NullPointerException" : e1.getMessage());
                }
            });
        } catch (Exception e) {
            LoggerUtil.logError("writeSync", e);
        }
        return map;
    }

    /**
     * 读数据
     */
    public Map<String, String> readSync(String deviceId, TuskPlcCmd tuskPlcCmd) {
        Map<String, String> map = new LinkedHashMap<>(2);
        try {
            RedissonUtil.getInstance().runLock(KEY + deviceId, () -> {
                try {
                    TuskPlcConfig plcConfig = getPlcConfigByCmd();
                    map.put("device_info", plcConfig.toString());
                    tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.READ.getType());
                    plcConfig.setCurrentRequestCmd(tuskPlcCmd);
                    map.put("req", getCmdMsg(tuskPlcCmd, plcConfig.getPlcReadReqTemplate()));
                    JSONObject response = updateResponse(deviceId, tuskPlcCmd, map, plcConfig);
                    // Turns the parsed response into as many integer values as were requested,
                    // then stores them in array notation.
                    int[] value = TuskPlcCmdHelper.getValue(response, tuskPlcCmd.getQuantityOfCoils());
                    map.put("value", Arrays.toString(value));
                } catch (Exception e1) {
                    LoggerUtil.logError("readSync", e1);
                    map.put("error", e1.getMessage() == null ? "NullPointerException" : e1.getMessage());
                }
            });
        } catch (Exception e) {
            LoggerUtil.logError("readSync", e);
        }
        return map;
    }

    /**
     * Loads the field templates from ModbusRtuMsgTemplate.json into a new config; nothing from the
     * command is used.
     */
    private TuskPlcConfig getPlcConfigByCmd() {
        TuskPlcConfig tuskPlcConfig = new TuskPlcConfig();
        TuskPlcCmdHelper.refreshPlcConfig(tuskPlcConfig, "ModbusRtuMsgTemplate.json");
        return tuskPlcConfig;
    }

    private JSONObject updateResponse(String deviceId, TuskPlcCmd tuskPlcCmd, Map<String, String> map, TuskPlcConfig plcConfig) throws Exception {
        // The config is published before sending, so getTuskPlcConfig returns it, with its current
        // request, from this point on. A later call for the same device replaces it.
        ModbusRtuHelper.updatePlcConfig(deviceId, plcConfig);
        JSONObject response = sendSync(deviceId, tuskPlcCmd, plcConfig);
        // Turns a reported decode error into an exception, which the caller records under "error".
        if (StringUtil.isNotEmpty(response.getString("error"))) {
            throw new Exception(response.getString("error"));
        }
        map.put("rsp", TuskPlcCmdHelper.getCmdRspMsg(response));
        return response;
    }

    /**
     * A reply that is null or not a JSONObject counts as no response. Every failure is rethrown as
     * a plain Exception carrying only the message, so the original exception type is not passed
     * on.
     */
    private JSONObject sendSync(String deviceId, TuskPlcCmd plcCmd, TuskPlcConfig plcConfig) throws Exception {
        JSONObject res = null;
        try {
            TuskCtrBoxSendCmd sendCmd = getCtxCmd(plcCmd, plcConfig);
            ChannelVo channelVo = DeviceHelper.getCtrBoxChannelVo(deviceId);
            log.debug("[SEND_SYNC]: deviceId={} sendCmd={} decodedData={}"
                    , deviceId, JSON.toJSONString(sendCmd), Base64.getDecoder().decode(sendCmd.getData()));
            Object response = PromiseHelper.sendSyncUdp(deviceId
                    , JSON.toJSONString(sendCmd).getBytes(StandardCharsets.UTF_8)
                    , TIME_OUT, channelVo.getChannel(), channelVo.getSender());
            if (response instanceof JSONObject) {
                res = (JSONObject) response;
            }
            if (null == res) {
                throw new Exception("unresponsive, please check network or device's status");
            }
            return res;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /***
     * 获取命令的所有字段信息
     */
    public static String getCmdMsg(TuskPlcCmd tuskPlcCmd, JSONObject plcTemplate) throws Exception {
        // Mirrors doReqMsg field by field but returns space-separated name=hex pairs. It keeps
        // byteList in step so that CRC fields can cover the bytes listed before them.
        int size = plcTemplate.size();
        List<Byte> byteList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            JSONObject fieldTemplate = TuskPlcCmdHelper.getFieldTemplate(plcTemplate, i);
            if (null == fieldTemplate) {
                continue;
            }
            String reference = fieldTemplate.getString("reference");
            String fieldName = fieldTemplate.getString("name");
            sb.append(fieldName).append("=");

            Integer crcCheckStart = fieldTemplate.getInteger("checkStart");
            if (null != crcCheckStart) {
                Integer crcCheckLength = fieldTemplate.getInteger("checkLength");
                byte[] checkData = new byte[crcCheckLength];
                for (int j = 0; j < crcCheckLength; j++) {
                    checkData[j] = byteList.get(j + crcCheckStart);
                }
                byte[] crcBytes = getCrcBytes(checkData);
                sb.append(ByteUtil.bytesToHexString(crcBytes));
                for (byte b : crcBytes) {
                    byteList.add(b);
                }
            } else if (!StringUtil.isEmpty(reference)) {
                byte[] data = TuskPlcCmdHelper.getByteArrayValue(fieldTemplate, reference, tuskPlcCmd);
                sb.append(ByteUtil.bytesToHexString(data));
                for (byte b : data) {
                    byteList.add(b);
                }
            } else {
                byte[] data = TuskPlcCmdHelper.getByteArrayValue(fieldTemplate);
                sb.append(ByteUtil.bytesToHexString(data));
                for (byte b : data) {
                    byteList.add(b);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 更新控制箱配置信息
     */
    public static void updatePlcConfig(String deviceId, TuskPlcConfig plcConfig) {
        // The synchronized map allows concurrent puts; a put for an existing device id replaces
        // the earlier config.
        TUSK_PLC_CONFIG_MAP.put(deviceId, plcConfig);
    }

    /**
     * 获取控制箱配置信息
     */
    public static TuskPlcConfig getTuskPlcConfig(String deviceId) {
        // Returns null for a device id that no send has stored yet.
        return TUSK_PLC_CONFIG_MAP.get(deviceId);
    }
}
