/*
 * Keeps one TCP client per host in a static map shared by every instance, and runs handshake, read
 * and write commands on those clients synchronously. Each command rebuilds its templates from the
 * command's device config name and makes sure a client exists and is connected. A handshake runs
 * first when a handshake template is set. The command is then stored as the live config's current
 * request, a readable request string is rendered from the template, and the command is sent
 * through PromiseHelper under an "ip:port" key. The static helpers walk JSON field templates by
 * their "index" to render requests and responses, take field bytes from a ByteBuf and decode data
 * fields into int arrays.
 */
package com.melrerel.rattletrap.device.plc.protocol;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TuskPlcCmdHelper {
    private final static Logger log                   = LoggerFactory.getLogger(TuskPlcCmdHelper.class);
    /**
     * Zero-width split between a non-digit and a following digit, so "D100" splits into ["D",
     * "100"]. A string of only digits has no such point and stays whole.
     */
    public final static  Pattern PATTERN_ADDRESS_AND_VALUE = Pattern.compile("(?<=\\D)(?=\\d)");
    /**
     * Shared across instances because it is static; entries are added by connect and dropped only
     * by removeClient.
     */
    public final static  ConcurrentHashMap<String, TuskPlcNettyTcpClient> HOST_AND_CLIENT_MAP  = new ConcurrentHashMap<>();
    private static final String                                           KEY                  = "tusk_plc:cmd:";

    /**
     * Replaces any client already stored under the same host.
     */
    public void updateClient(String host, TuskPlcNettyTcpClient client) {
        HOST_AND_CLIENT_MAP.put(host, client);
        log.debug("[TUSK_PLC][CLIENT][UPDATE]: host={}", host);
    }

    /**
     * Throws a checked exception instead of returning null, so callers abort as soon as the host
     * has no client.
     */
    public TuskPlcNettyTcpClient getClient(String host) throws Exception {
        if (!HOST_AND_CLIENT_MAP.containsKey(host)) {
            String msg = String.format("[TUSK_PLC][CLIENT][NOT_FOUND]: host=%s", host);
            throw new Exception(msg);
        }
        return HOST_AND_CLIENT_MAP.get(host);
    }

    /**
     * Creates and starts a client the first time a host is seen, otherwise reuses the stored
     * client and its config. It fails if that config reports not connected, then runs the one-time
     * handshake. Any failure is rethrown with the host in the message and the original as cause.
     * The result holds the handshake fields, if a handshake ran, plus "device_info" taken from the
     * live config.
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    public Map<String, String> connect(String host, TuskPlcCmd cmd, List<DeviceConfig> deviceConfigs) throws Exception {
        TuskPlcNettyTcpClient tcpClient = null;
        Map<String, String> map = new LinkedHashMap<>();
        try {
            boolean existClient = HOST_AND_CLIENT_MAP.containsKey(host);
            TuskPlcConfig plcConfig;
            if (!existClient) {
                tcpClient = new TuskPlcNettyTcpClient();
                plcConfig = startTuskPlcTcpClient(tcpClient, cmd);

                // The client is registered before the wait, so it stays in the map even if
                // waitForConnectSuccess throws.
                updateClient(host, tcpClient);
                plcConfig.waitForConnectSuccess();

                // The connected flag is set only after waitForConnectSuccess returns.
                tcpClient.getTuskPlcConfig().updateConnectionStatus(true);
            } else {
                tcpClient = getClient(host);
                plcConfig = tcpClient.getTuskPlcConfig();
            }

            // An existing client whose flag is false makes the call fail at once; it does not wait
            // for a reconnect.
            if (!plcConfig.isConnected()) {
                String msg = String.format("[TUSK_PLC][CLIENT][RECONNECTING]: %s", plcConfig.toString());
                throw new Exception(msg);
            }

            // doHandShake may replace the map with the handshake result, so "device_info" is put
            // afterwards to reflect the live config.
            map = doHandShake(host, cmd, plcConfig, map);
            map.put("device_info", plcConfig.toString());
            return map;
        } catch (Exception e) {
            String msg = "connect tuskPlc client fail, host=" + host;
            throw new Exception(msg, e);
        }
    }

    /**
     * Same flow as the overload above but without the lock annotation; writeSync and readSync call
     * it from inside their own annotated methods.
     */
    public Map<String, String> connect(String host, TuskPlcCmd cmd) throws Exception {
        TuskPlcNettyTcpClient tcpClient = null;
        Map<String, String> map = new LinkedHashMap<>();
        try {
            boolean existClient = HOST_AND_CLIENT_MAP.containsKey(host);
            TuskPlcConfig plcConfig;
            if (!existClient) {
                tcpClient = new TuskPlcNettyTcpClient();
                plcConfig = startTuskPlcTcpClient(tcpClient, cmd);

                updateClient(host, tcpClient);
                plcConfig.waitForConnectSuccess();

                tcpClient.getTuskPlcConfig().updateConnectionStatus(true);
            } else {
                tcpClient = getClient(host);
                plcConfig = tcpClient.getTuskPlcConfig();
            }

            if (!plcConfig.isConnected()) {
                String msg = String.format("[TUSK_PLC][CLIENT][RECONNECTING]: %s", plcConfig.toString());
                throw new Exception(msg);
            }

            map = doHandShake(host, cmd, plcConfig, map);
            map.put("device_info", plcConfig.toString());
            return map;
        } catch (Exception e) {
            String msg = "connect tuskPlc client fail, host=" + host;
            throw new Exception(msg, e);
        }
    }

    /**
     * The handshake runs only when a non-empty handshake request template exists and the config's
     * handshake flag is still false. After a success the flag is set, so later connects skip it.
     * An "error" entry in the handshake result is turned into an exception. When no handshake is
     * needed the incoming map is returned unchanged.
     */
    private Map<String, String> doHandShake(String host, TuskPlcCmd cmd, TuskPlcConfig plcConfig, Map<String, String> map) throws Exception {
        JSONObject plcHandshakeReqTemplate = plcConfig.getPlcHandshakeReqTemplate();
        if (null != plcHandshakeReqTemplate && plcHandshakeReqTemplate.size() > 0 && !plcConfig.isHandshake()) {
            map = handshakeSync(host, cmd);
            if (StringUtil.isNotEmpty(map.get("error"))) {
                throw new Exception(map.get("error"));
            }
            plcConfig.updateHandshakeStatus(true);
        }
        return map;
    }

    /**
     * Connects, loads the write templates into the live config and sends a WRITE command. The
     * result map holds "device_info", "req" and "rsp". No exception escapes: failures are caught
     * and stored under "error".
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    public Map<String, String> writeSync(String host, TuskPlcCmd tuskPlcCmd) {
        Map<String, String> map = new LinkedHashMap<>(2);
        try {
            TuskPlcConfig plcConfig = getPlcConfigByCmd(tuskPlcCmd);
            // Put before any network work so a failed call still names the device; updateResponse
            // later overwrites it with the live config.
            map.put("device_info", plcConfig.toString());

            connect(host, tuskPlcCmd);
            // The live config is looked up by the command's "ip:port", so this finds the client
            // only when that string equals the host it was stored under.
            plcConfig = getPlcConfig(tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort());
            // Templates are reloaded on every call, so edits to the named device config apply to
            // an existing connection.
            refreshPlcConfig(plcConfig, tuskPlcCmd.getDeviceConfig());
            tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.WRITE.getType());
            // Must come before the send: getFieldRspValue sizes data fields from the current
            // request's quantityOfCoils while the response is parsed.
            plcConfig.setCurrentRequestCmd(tuskPlcCmd);
            map.put("req", getCmdMsg(tuskPlcCmd, plcConfig.getPlcWriteReqTemplate()));

            updateResponse(host, tuskPlcCmd, map, plcConfig);
        } catch (Exception e) {
            LoggerUtil.logError("writeSync", e);
            // An exception without a message is recorded as the literal text
            // "NullPointerException".
            map.put("error", e.getMessage() == null ? "NullPointerException" : e.getMessage());
        }
        return map;
    }

    /**
     * Same flow as writeSync but with the read templates. It also decodes the response's data
     * field into "value", a string in Arrays.toString form such as "[1, 0, 1]" that
     * getValue(String) can parse back.
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    public Map<String, String> readSync(String host, TuskPlcCmd tuskPlcCmd) {
        Map<String, String> map = new LinkedHashMap<>(2);
        try {
            TuskPlcConfig plcConfig = getPlcConfigByCmd(tuskPlcCmd);
            map.put("device_info", plcConfig.toString());

            connect(host, tuskPlcCmd);
            plcConfig = getPlcConfig(tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort());
            refreshPlcConfig(plcConfig, tuskPlcCmd.getDeviceConfig());
            tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.READ.getType());
            plcConfig.setCurrentRequestCmd(tuskPlcCmd);
            map.put("req", getCmdMsg(tuskPlcCmd, plcConfig.getPlcReadReqTemplate()));

            JSONObject response = updateResponse(host, tuskPlcCmd, map, plcConfig);

            int[] value = getValue(response, tuskPlcCmd.getQuantityOfCoils());
            map.put("value", Arrays.toString(value));
        } catch (Exception e) {
            LoggerUtil.logError("readSync", e);
            map.put("error", e.getMessage() == null ? "NullPointerException" : e.getMessage());
        }
        return map;
    }

    /**
     * Sends with a null timeout. A response holding an "error" entry becomes an exception,
     * otherwise "device_info" and the rendered "rsp" are stored in the caller's map.
     */
    private JSONObject updateResponse(String host, TuskPlcCmd tuskPlcCmd, Map<String, String> map, TuskPlcConfig plcConfig) throws Exception {
        JSONObject response = sendSync(host, tuskPlcCmd, plcConfig, null);

        if (StringUtil.isNotEmpty(response.getString("error"))) {
            throw new Exception(response.getString("error"));
        }
        map.put("device_info", plcConfig.toString());
        map.put("rsp", getCmdRspMsg(response));

        return response;
    }

    /**
     * Does not call connect, so a client for the host must already exist, or getClient's exception
     * ends up under "error". connect reaches this through doHandShake after the client is
     * registered.
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    public Map<String, String> handshakeSync(String host, TuskPlcCmd tuskPlcCmd) {
        Map<String, String> map = new LinkedHashMap<>(2);
        try {
            TuskPlcConfig plcConfig = getPlcConfigByCmd(tuskPlcCmd);
            map.put("device_info", plcConfig.toString());

            plcConfig = getPlcConfig(tuskPlcCmd.getIp() + ":" + tuskPlcCmd.getPort());
            refreshPlcConfig(plcConfig, tuskPlcCmd.getDeviceConfig());
            tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.HANDSHAKE.getType());
            plcConfig.setCurrentRequestCmd(tuskPlcCmd);
            map.put("req", getCmdMsg(tuskPlcCmd, plcConfig.getPlcHandshakeReqTemplate()));

            updateResponse(host, tuskPlcCmd, map, plcConfig);
        } catch (Exception e) {
            LoggerUtil.logError("handshakeSync", e);
            map.put("error", e.getMessage() == null ? "NullPointerException" : e.getMessage());
        }
        return map;
    }

    /**
     * Builds a detached config that is never registered; callers use it only for the "device_info"
     * string.
     */
    private TuskPlcConfig getPlcConfigByCmd(TuskPlcCmd tuskPlcCmd) {
        TuskPlcConfig plcConfig = new TuskPlcConfig();
        plcConfig.setDeviceName(tuskPlcCmd.getDeviceName());
        plcConfig.setIp(tuskPlcCmd.getIp());
        plcConfig.setPort(tuskPlcCmd.getPort());
        refreshPlcConfig(plcConfig, tuskPlcCmd.getDeviceConfig());
        return plcConfig;
    }

    /**
     * Throws when the host has no client or the client has no config, so callers always get a
     * non-null config.
     */
    private TuskPlcConfig getPlcConfig(String host) throws Exception {
        TuskPlcNettyTcpClient tcpClient = getClient(host);
        if (null == tcpClient) {
            String msg = String.format("[PLC][TCP_CLIENT]: deviceName=%s is nonexistent", host);
            throw new Exception(msg);
        }
        if (null == tcpClient.getTuskPlcConfig()) {
            String msg = String.format("[PLC][CONFIG]: deviceName=%s is nonexistent", host);
            throw new Exception(msg);
        }
        return tcpClient.getTuskPlcConfig();
    }

    /**
     * Any result that is null or not a JSONObject counts as no response. Exceptions are rethrown
     * with only their message, so the original cause is not attached.
     */
    private JSONObject sendSync(String host, TuskPlcCmd plcCmd, TuskPlcConfig plcConfig, Long timeOut) throws Exception {
        JSONObject res = null;
        try {
            Object response = PromiseHelper.sendSync(host, getPromiseKey(plcConfig), plcCmd, timeOut);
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

    /**
     * Uses the same "ip:port" format that read, write and handshake use to look up clients.
     */
    public String getPromiseKey(TuskPlcConfig tuskPlcConfig) {
        return tuskPlcConfig.getIp() + ":" + tuskPlcConfig.getPort();
    }

    /**
     * The config with its templates is attached before start, so the client has them from the
     * moment it runs.
     */
    private TuskPlcConfig startTuskPlcTcpClient(TuskPlcNettyTcpClient tcpClient, TuskPlcCmd cmd) {
        TuskPlcConfig plcConfig = new TuskPlcConfig();
        plcConfig.setDeviceName(cmd.getDeviceName());
        plcConfig.setIp(cmd.getIp());
        plcConfig.setPort(cmd.getPort());
        refreshPlcConfig(plcConfig, cmd.getDeviceConfig());

        tcpClient.setTuskPlcConfig(plcConfig);
        tcpClient.start();
        return plcConfig;
    }

    /**
     * Only drops the map entry; the next connect for this host then creates and starts a new
     * client.
     */
    public void removeClient(String host) {
        if (HOST_AND_CLIENT_MAP.containsKey(host)) {
            HOST_AND_CLIENT_MAP.remove(host);
            log.debug("[TUSK_PLC][CLIENT][REMOVE]: host={}", host);
        }
    }

    /**
     * Sums byteSize over fields flagged msgHeader; a missing flag reads as false and a missing
     * size as 0. Example: header fields of 2 and 4 bytes plus one data field give 6. Every entry
     * must be a JSONObject or the cast fails.
     */
    public static int getMsgHeaderLength(JSONObject plcRspMsg) {
        int length = 0;
        for (Map.Entry<String, Object> entry : plcRspMsg.entrySet()) {
            JSONObject fieldTemplate = (JSONObject) entry.getValue();
            int byteSize = fieldTemplate.getIntValue("byteSize");
            boolean msgHeader = fieldTemplate.getBooleanValue("msgHeader");
            if (msgHeader) {
                length += byteSize;
            }
        }
        return length;
    }


    /**
     * Skips the "error" entry a response may carry. Returns the field whose "index" matches, or
     * null if none does. When several fields share an index the last one iterated wins.
     */
    public static JSONObject getFieldTemplate(JSONObject plcRspMsg, int index) throws Exception {
        JSONObject fieldTemplate = null;
        for (Map.Entry<String, Object> entry : plcRspMsg.entrySet()) {
            if ("error".equals(entry.getKey())) {
                continue;
            }
            JSONObject template = (JSONObject) entry.getValue();
            int fieldIndex = template.getIntValue("index");
            if (index == fieldIndex) {
                fieldTemplate = template;
            }
        }
        return fieldTemplate;
    }

    /**
     * Returns the key of the first field whose "index" matches. When none matches it throws, and
     * the message lists the whole template.
     */
    public static String getField(JSONObject plcRspMsg, int index) throws Exception {
        String field = null;
        for (Map.Entry<String, Object> entry : plcRspMsg.entrySet()) {
            JSONObject fieldTemplate = (JSONObject) entry.getValue();
            int fieldIndex = fieldTemplate.getIntValue("index");
            if (index == fieldIndex) {
                return entry.getKey();
            }
        }

        if (StringUtil.isEmpty(field)) {
            String msg = String.format("[PLC][FIELD]: error=index[%s] is nonexistent %s", index, plcRspMsg);
            throw new Exception(msg);
        }
        return field;
    }

    /**
     * For a field flagged "data", byteSize counts per item and is multiplied by the current
     * request's quantityOfCoils: byteSize 2 with 5 coils reads 10 bytes. When too few bytes are
     * readable it throws without consuming any; otherwise the buffer's reader index moves past the
     * field.
     */
    public static byte[] getFieldRspValue(JSONObject fieldTemplate, ByteBuf in, TuskPlcConfig tuskPlcConfig) throws Exception {
        int byteSize = fieldTemplate.getIntValue("byteSize");
        if (fieldTemplate.getBooleanValue("data")) {
            Integer quantityOfCoils = tuskPlcConfig.getCurrentRequestCmd().getQuantityOfCoils();
            byteSize = byteSize * quantityOfCoils;
        }

        if (in.readableBytes() < byteSize) {
            int readableBytes = in.readableBytes();
            throw new Exception(String.format("readableBytes=%s < byteSize=%s", readableBytes, byteSize));
        }

        byte[] data = new byte[byteSize];
        in.readBytes(data);
        return data;
    }

    /**
     * Reads the expected bytes from the "exceptedRsp" array, in the same string forms that
     * getByteArrayByStringArray accepts.
     */
    public static byte[] getFieldExpectedValue(JSONObject fieldTemplate) {
        JSONArray exRsp = fieldTemplate.getJSONArray("exceptedRsp");
        return getByteArrayByStringArray(exRsp);
    }

    /**
     * Reads a signed 16-bit value from the first two bytes, with big-endian taking precedence if
     * both flags are set. Bytes {0x01, 0x02} give 258 big-endian or 513 little-endian, and {0xFF,
     * 0xFF} gives -1. With neither flag set it returns Integer.MAX_VALUE.
     */
    public static int getIntValue(JSONObject fieldTemplate, byte[] data) {
        int value = Integer.MAX_VALUE;
        boolean bigEndian = fieldTemplate.getBooleanValue("bigEndian");
        boolean littleEndian = fieldTemplate.getBooleanValue("littleEndian");
        if (bigEndian) {
            ByteBuf byteBuf = Unpooled.wrappedBuffer(data);
            value = byteBuf.readShort();
        } else if (littleEndian) {
            ByteBuf byteBuf = Unpooled.wrappedBuffer(data);
            value = byteBuf.readShortLE();
        }
        return value;
    }


    /**
     * Encodes the command's address, value or quantityOfCoils into byteSize bytes in the field's
     * byte order. The result is null when neither byte-order flag is set, and an unknown reference
     * throws.
     */
    public static byte[] getByteArrayValue(JSONObject fieldTemplate, String reference, TuskPlcCmd tuskPlcCmd) throws Exception {
        int byteSize = fieldTemplate.getIntValue("byteSize");
        boolean bigEndian = fieldTemplate.getBooleanValue("bigEndian");
        boolean littleEndian = fieldTemplate.getBooleanValue("littleEndian");
        byte[] data = null;
        switch (reference) {
            case "address":
                String address = tuskPlcCmd.getAddress();
                // "D100" yields 100 from the second piece, and "100" stays whole and yields 100.
                // An empty address splits to [""] and fails in parseInt.
                String[] splitAddress = PATTERN_ADDRESS_AND_VALUE.split(address);

                int startAddress = 0;
                if (splitAddress.length > 1) {
                    startAddress = Integer.parseInt(splitAddress[1]);
                } else if (splitAddress.length > 0) {
                    startAddress = Integer.parseInt(splitAddress[0]);
                }

                if (bigEndian) {
                    data = ByteUtil.getBbs(startAddress, byteSize);
                } else if (littleEndian) {
                    data = ByteUtil.getLbs(startAddress, byteSize);
                }
                break;
            case "value":
                Integer value = tuskPlcCmd.getValue();

                if (bigEndian) {
                    data = ByteUtil.getBbs(value, byteSize);
                } else if (littleEndian) {
                    data = ByteUtil.getLbs(value, byteSize);
                }
                break;
            case "quantityOfCoils":
                Integer quantityOfCoils = tuskPlcCmd.getQuantityOfCoils();
                if (bigEndian) {
                    data = ByteUtil.getBbs(quantityOfCoils, byteSize);
                } else if (littleEndian) {
                    data = ByteUtil.getLbs(quantityOfCoils, byteSize);
                }
                break;
            default:
                String msg = String.format("[PLC][FIELD]: error=reference[%s] is invalid %s", reference, fieldTemplate);
                throw new Exception(msg);
        }

        return data;
    }


    /**
     * Fields without a reference carry fixed bytes in their "cmd" array.
     */
    public static byte[] getByteArrayValue(JSONObject fieldTemplate) throws Exception {
        JSONArray cmd = fieldTemplate.getJSONArray("cmd");
        return getByteArrayByStringArray(cmd);
    }

    /**
     * A string containing "0x" is parsed as hex from the text after it, otherwise as decimal. The
     * byte cast keeps the low 8 bits, so "0x1A" gives 26 and both "255" and "0xFF" give -1.
     */
    private static byte[] getByteArrayByStringArray(JSONArray jsonArray) {
        byte[] data = new byte[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            String str = jsonArray.getString(i);
            if (str.contains("0x")) {
                data[i] = (byte) Integer.parseInt(str.split("0x")[1], 16);
            } else {
                data[i] = (byte) Integer.parseInt(str);
            }
        }
        return data;
    }


    /**
     * Walks indices 1 to the template size and renders each field found as name=hex, separated by
     * spaces. Fields must be numbered from 1 without gaps, because an index above the entry count
     * is never reached. A field with a "reference" is encoded from the command, the rest from
     * their fixed "cmd" bytes.
     */
    public static String getCmdMsg(TuskPlcCmd tuskPlcCmd, JSONObject plcTemplate) throws Exception {
        int size = plcTemplate.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            JSONObject fieldTemplate = getFieldTemplate(plcTemplate, i);

            if (null != fieldTemplate) {
                String reference = fieldTemplate.getString("reference");
                String fieldName = fieldTemplate.getString("name");
                sb.append(fieldName).append("=");
                if (!StringUtil.isEmpty(reference)) {
                    byte[] data = getByteArrayValue(fieldTemplate, reference, tuskPlcCmd);
                    sb.append(ByteUtil.bytesToHexString(data));
                } else {
                    byte[] data = getByteArrayValue(fieldTemplate);
                    sb.append(ByteUtil.bytesToHexString(data));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Response entries are field objects whose "value" holds the raw byte[]. An "error" entry
     * counts toward the size but is skipped by getFieldTemplate.
     */
    public static String getCmdRspMsg(JSONObject response) throws Exception {
        StringBuilder sb = new StringBuilder();
        int size = response.size();
        for (int i = 1; i <= size; i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            JSONObject field = getFieldTemplate(response, i);
            if (null != field) {
                String fieldName = field.getString("name");
                sb.append(fieldName).append("=");
                byte[] data = (byte[]) field.get("value");
                sb.append(ByteUtil.bytesToHexString(data));
            }
        }
        return sb.toString();
    }

    /**
     * Starts with a zero-filled array of quantityOfCoils ints. Each field flagged "data" with a
     * byte-order flag replaces the whole array with its decoded bytes, so zeros are returned when
     * no such field exists.
     */
    public static int[] getValue(JSONObject response, Integer quantityOfCoils) {
        int[] res = new int[quantityOfCoils];
        for (Map.Entry<String, Object> entry : response.entrySet()) {
            if ("error".equals(entry.getKey())) {
                continue;
            }
            JSONObject value = (JSONObject) entry.getValue();

            if (value.getBooleanValue("data")) {
                boolean bigEndian = value.getBooleanValue("bigEndian");
                boolean littleEndian = value.getBooleanValue("littleEndian");
                byte[] data = (byte[]) value.get("value");
                if (bigEndian) {
                    res = ByteUtil.bigBytesToIntArr(data, quantityOfCoils);
                } else if (littleEndian) {
                    res = ByteUtil.littleBytesToIntArr(data,quantityOfCoils);
                }
            }
        }
        return res;
    }

    /**
     * Copies all six request and response templates from the named device config; a key missing
     * there sets that template to null.
     */
    public static void refreshPlcConfig(TuskPlcConfig plcConfig, String deviceConfigName) {
        JSONObject deviceConfig = TuskPlcConfigHelper.getTuskPlcConfig(deviceConfigName);

        plcConfig.setPlcReadReqTemplate(deviceConfig.getJSONObject("plcReadReqTemplate"));
        plcConfig.setPlcReadRspTemplate(deviceConfig.getJSONObject("plcReadRspTemplate"));
        plcConfig.setPlcWriteReqTemplate(deviceConfig.getJSONObject("plcWriteReqTemplate"));
        plcConfig.setPlcWriteRspTemplate(deviceConfig.getJSONObject("plcWriteRspTemplate"));
        plcConfig.setPlcHandshakeReqTemplate(deviceConfig.getJSONObject("plcHandshakeReqTemplate"));
        plcConfig.setPlcHandshakeRspTemplate(deviceConfig.getJSONObject("plcHandshakeRspTemplate"));
    }

    /**
     * Fills only the device name, address, port and the config name found from the protocol;
     * command fields such as address and value are left unset.
     */
    public TuskPlcCmd getTuskPlcCmd(DeviceConfig deviceConfig) {
        TuskPlcCmd tuskPlcCmd = new TuskPlcCmd();
        tuskPlcCmd.setDeviceName(deviceConfig.getDeviceName());
        tuskPlcCmd.setIp(deviceConfig.getIp());
        tuskPlcCmd.setPort(deviceConfig.getPort());
        tuskPlcCmd.setDeviceConfig(TuskPlcConfigHelper.getConfigByProtocolName(deviceConfig.getProtocol()));

        return tuskPlcCmd;
    }

    /**
     * Inverse of Arrays.toString: "[1, 0, 3]" loses its brackets, splits on ", " and becomes {1,
     * 0, 3}. "[]" leaves an empty string, which fails in parseInt.
     */
    public int[] getValue(String value) {
        value = value.substring(1, value.length() - 1);
        String[] stringArray = value.split(", ");
        int[] res = new int[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            res[i] = Integer.parseInt(stringArray[i]);
        }
        return res;
    }
}
