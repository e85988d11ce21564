package com.melrerel.rattletrap.protocol.omron;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.common.ThreadLocalUtil;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.protocol.omron.annotations.CommonTag;
import com.melrerel.rattletrap.protocol.omron.controller.OmRonCmd;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdCodeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdTypeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonErrorCodeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonMemoryAreaCodeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonOptRspCodeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonTagEnum;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Builds FINS frames, keeps one TCP client per host in CLIENT_MAP and sends requests
 * synchronously, matching each reply by host and service id.
 */
@Component
public class OmRonCmdHelper {

    private static final Logger log = LoggerFactory.getLogger(OmRonCmdHelper.class);

    private static final String KEY = "omRon:cmd:";

    /**
     * Splits wherever a non-digit is followed by a digit, so "D100" gives ["D", "100"]. The first
     * part is the memory area and the second the word address.
     */
    public static final Pattern ADDRESS_AND_VALUE_PATTERN = Pattern.compile("(?<=\\D)(?=\\d)");

    /**
     * Four-byte length field of the handshake request, fixed at 12.
     */
    private static final byte[] HANDSHAKE_REQ_FRAME_LENGTH = new byte[]{0X00, 0X00, 0X00, 0X0C};

    /**
     * 业务id，取值范围[0,255]
     */
    private static final AtomicInteger SERVICE_ID = new AtomicInteger(0);

    /**
     * With the update in getNewServiceId, ids run 1, 2, ... 255 and then 0, so every id fits in
     * one unsigned byte.
     */
    private static final int SERVICE_ID_UP_BOUND = 0XFF;

    private static final byte FEEDBACK_INFO = (byte) 0X80;

    /**
     * Keyed by the "ip:port" string built in connect. The frame builders and sendSync look clients
     * up by device name, so they find a client only when the device name equals that key.
     */
    public static final ConcurrentHashMap<String, OmRonNettyTcpClient> CLIENT_MAP = new ConcurrentHashMap<>();

    public void updateClient(String host, OmRonNettyTcpClient client) {
        CLIENT_MAP.put(host, client);
        log.debug("[OM_RON][CLIENT][UPDATE]: host={}", host);
    }

    /**
     * Throws rather than returning null when the host has no client.
     */
    public OmRonNettyTcpClient getClient(String host) throws Exception {
        if (!CLIENT_MAP.containsKey(host)) {
            String msg = String.format("[OM_RON][CLIENT][NOT_FOUND]: host=%s", host);
            throw new Exception(msg);
        }
        return CLIENT_MAP.get(host);
    }

    public void removeClient(String host) {
        if (CLIENT_MAP.containsKey(host)) {
            CLIENT_MAP.remove(host);
            log.debug("[OM_RON][CLIENT][REMOVE]: host={}", host);
        }
    }

    private boolean existClient(String host) {
        return CLIENT_MAP.containsKey(host);
    }

    /**
     * 1、连接服务端并完成握手
     *
     * @param cmd  初始化omRonClient
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public Map<String, String> connect(String ip, int port, OmRonCmd cmd) throws Exception {
        OmRonNettyTcpClient tcpClient = null;
        OmRonClient client;
        String host = ip + ":" + port;
        try {
            Map<String, String> map = new LinkedHashMap<>();
            boolean existClient = existClient(host);
            if (!existClient) {
                tcpClient = new OmRonNettyTcpClient();
                // startOmRonTcpClient reads ip and port from cmd, so they are set first.
                cmd.setIp(ip);
                cmd.setPort(port);
                // The client is registered before the wait, and a handshake timeout throws without
                // removing it. A later call then takes the existing-client branch, where connected
                // is still false, and fails as reconnecting.
                client = startOmRonTcpClient(tcpClient, cmd);
                // host --> omRonTcpClient
                updateClient(host, tcpClient);
                // 客户端阻塞等待
                client.waitForHandshakeSuccess();
                // 更新连接状态
                client.updateConnectionStatus(true);
            } else {
                tcpClient = getClient(host);
                client = tcpClient.getOmRonClient();
            }
            if (!client.isConnected()) {
                throw new Exception("client is reconnecting");
            }
            if (!client.isHandshaked()) {
                // The returned map is dropped. handshakeSync puts send failures in that map
                // instead of throwing, so this method still returns device_info.
                handshakeSync(ip, port, cmd);
            }
            map.put("device_info", client.toString());

            return map;
        } catch (Exception e) {
            String msg = "connect omRon client fail, host=" + host;
            // Any failure, including a missing client or the reconnecting state, is rethrown with
            // the host and the original cause.
            throw new Exception(msg, e);
        }
    }

    /**
     * 1、连接服务端并完成握手
     *
     * @param cmd  初始化omRonClient
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public Map<String, String> connect(String ip, int port, OmRonCmd cmd, List<DeviceConfig> deviceConfigs) throws Exception {
        OmRonNettyTcpClient tcpClient = null;
        OmRonClient client;
        String host = ip + ":" + port;
        try {
            Map<String, String> map = new LinkedHashMap<>();
            boolean existClient = existClient(host);
            if (!existClient) {
                tcpClient = new OmRonNettyTcpClient();
                client = startOmRonTcpClient(tcpClient, cmd);
                // host --> omRonTcpClient
                updateClient(host, tcpClient);
                // 客户端阻塞等待
                client.waitForHandshakeSuccess();
                // 更新连接状态
                client.updateConnectionStatus(true);
            } else {
                tcpClient = getClient(host);
                client = tcpClient.getOmRonClient();
            }
            if (!client.isConnected()) {
                String msg = String.format("[OM_RON][CLIENT][RECONNECTING]: %s", client.toString());
                throw new Exception(msg);
            }
            if (!client.isHandshaked()) {
                return handshakeSync(ip, port, cmd);
            }
            map.put("device_info", client.toString());
            return map;
        } catch (Exception e) {
            String msg = "connect omRon client fail, host=" + host;
            throw new Exception(msg, e);
        }
    }

    /**
     * The client node is a hex string with an optional lowercase "0x" prefix, so "0x0A" becomes
     * "0A" before conversion to one byte. An uppercase "0X" prefix is not stripped. The state is
     * attached to the TCP client before it starts.
     */
    private OmRonClient startOmRonTcpClient(OmRonNettyTcpClient tcpClient, OmRonCmd cmd) throws Exception {
        OmRonClient omRonClient = new OmRonClient();
        omRonClient.setDeviceName(cmd.getDeviceName());
        String clientNode = cmd.getClientNode();
        if (clientNode.startsWith("0x")) {
            clientNode = clientNode.split("0x")[1];
        }
        omRonClient.setClientNodeId(ByteUtil.hexStringToOneByte(clientNode));
        omRonClient.setIp(cmd.getIp());
        omRonClient.setPort(cmd.getPort());
        tcpClient.setOmRonClient(omRonClient);
        tcpClient.start();

        return omRonClient;
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public Map<String, String> handshakeSync(String ip, int port, OmRonCmd cmd) throws Exception {
        String host = ip + ":" + port;
        // Must be set before sending. sendSync checks the operation response code only for
        // OPERATION requests and skips it for a handshake.
        updateCurrentRequestCmd(host, OmRonCmdTypeEnum.HAND_SHAKE.getName(), null);
        Map<String, String> map = new LinkedHashMap<>(2);
        OmRonMsg request = createHandshakeCmd(cmd);
        map.put("req", getHandshakeCmdMsg(request));
        try {
            OmRonMsg response = sendCmdSync(cmd.getDeviceName(), -1, request);
            log.debug("[OM_RON][HANDSHAKE][SUCCESS]: host={}", host);

            // Sets the handshake flag and wakes any thread in waitForHandshakeSuccess.
            updateConnectionStatus(host);
            updateServerNodeId(host, response.getHandshakeRspFrame());
            map.put("rsp", getHandshakeRspMsg(response));
        } catch (Exception e) {
            map.put("error", e.getMessage());
        }
        updateDeviceInfo(host, map);
        return map;
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    public Map<String, String> handshakeSync(OmRonClient omRonClient, long timeout) throws Exception {
        updateCurrentRequestCmd(omRonClient.getDeviceName(), OmRonCmdTypeEnum.HAND_SHAKE.getName(), null);
        Map<String, String> map = new LinkedHashMap<>(2);
        OmRonMsg request = createHandshakeCmd(omRonClient);
        map.put("req", getHandshakeCmdMsg(request));
        try {
            OmRonMsg response = sendCmdSync(omRonClient.getDeviceName(), -1, request, timeout);
            log.debug("[OM_RON][HANDSHAKE][SUCCESS]: host={}", omRonClient.getDeviceName());

            updateConnectionStatus(omRonClient.getDeviceName());
            updateServerNodeId(omRonClient.getDeviceName(), response.getHandshakeRspFrame());
            map.put("rsp", getHandshakeRspMsg(response));
        } catch (Exception e) {
            map.put("error", e.getMessage());
        }
        updateDeviceInfo(omRonClient.getDeviceName(), map);
        return map;
    }

    /**
     * 写线圈
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public Map<String, String> writeSingleSync(String ip, int port, OmRonCmd cmd) throws Exception {
        String host = ip + ":" + port;
        Map<String, String> map = new LinkedHashMap<>(2);
        // Connects and, when needed, handshakes first, so the frame below gets the server node id.
        connect(ip, port, cmd);
        OmRonMsg request = createWriteCmd(cmd);
        ThreadLocalUtil.setMapValue("req", getWriteCmdMsg(request));
        // Marks the request as an operation, so sendSync checks the response code and records rsp
        // and expectRsp.
        updateCurrentRequestCmd(host, OmRonCmdTypeEnum.OPERATION.getName(), OmRonCmdCodeEnum.WRITE.getName());
        map.put("req", getWriteCmdMsg(request));
        try {
            // Waits on the request's own service id, read back as unsigned 0..255.
            OmRonMsg response = sendCmdSync(cmd.getDeviceName(), getRspServiceId(request), request);
            log.debug("[OM_RON][WRITE_SINGLE][SUCCESS]: host={}", host);

            map.put("rsp", getWriteCmdRspMsg(response));
        } catch (Exception e) {
            map.put("error", e.getMessage());
        }
        updateDeviceInfo(host, map);
        return map;
    }

    /**
     * 读取线圈
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#ip", key2 = "#port")
    public Map<String, String> readSync(String ip, int port,
                                             OmRonCmd cmd) throws Exception {
        connect(ip, port, cmd);
        String host = ip + ":" + port;
        updateCurrentRequestCmd(host, OmRonCmdTypeEnum.OPERATION.getName(), OmRonCmdCodeEnum.READ.getName());
        Map<String, String> map = new LinkedHashMap<>(3);
        OmRonMsg request = createReadCmd(cmd);
        map.put("req", getReadCmdMsg(request));
        try {
            OmRonMsg response = sendCmdSync(cmd.getDeviceName(), getRspServiceId(request), request);
            log.debug("[OM_RON][READ_SINGLE][SUCCESS]: host={}", cmd.getDeviceName());
            OmRonMsg.OmRonMsgFrame frame = response.getFrame();
            map.put("rsp", getReadCmdRspMsg(response));
            // The "value" entry is the Arrays.toString form, e.g. "[1, 0]", which getValue parses
            // back.
            int[] value = ByteUtil.bigBytesToIntArr(frame.getData(), cmd.getQuantityOfCoils());
            map.put("value", Arrays.toString(value));
        } catch (Exception e) {
            map.put("error", e.getMessage());
        }
        updateDeviceInfo(host, map);
        return map;
    }

    /**
     * Returns true when the client is connected but still needs a handshake, and throws when it is
     * not connected.
     */
    private boolean checkConnectionStatus(String host) throws Exception {
        OmRonClient client = getClient(host).getOmRonClient();
        if (!client.isConnected()) {
            String msg = String.format("[OM_RON][CLIENT][RECONNECTING]: %s", client.toString());
            throw new Exception(msg);
        }
        if (!client.isHandshaked()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void updateServerNodeId(String host, OmRonMsg.OmRonHandshakeRspFrame handshakeRspFrame) throws Exception {
        OmRonNettyTcpClient client = getClient(host);
        OmRonClient omRonClient = client.getOmRonClient();
        // Keeps only the last byte of the reply's node id field, so {00, 00, 00, 01} gives 01. An
        // empty array throws.
        omRonClient.setServerNodeId(handshakeRspFrame.getServerNodeId()[handshakeRspFrame.getServerNodeId().length - 1]);
    }

    /**
     * Despite its name, this sets the handshake flag, not the connected flag.
     */
    private void updateConnectionStatus(String host) throws Exception {
        OmRonNettyTcpClient client = getClient(host);
        OmRonClient omRonClient = client.getOmRonClient();
        omRonClient.updateHandshakeStatus(Boolean.TRUE);
    }

    private void updateDeviceInfo(String host, Map<String, String> map) throws Exception {
        OmRonNettyTcpClient client = getClient(host);
        OmRonClient omRonClient = client.getOmRonClient();
        ThreadLocalUtil.setMapValue("device_info", omRonClient.toString());
        map.put("device_info", omRonClient.toString());
    }

    private void updateCurrentRequestCmd(String host, String cmdType, String cmdCode) throws Exception {
        OmRonNettyTcpClient client = getClient(host);
        OmRonClient omRonClient = client.getOmRonClient();
        omRonClient.setCurrentRequestCmdType(cmdType);
        omRonClient.setCurrentRequestCmdCode(cmdCode);
        log.debug("[OM_RON][CLIENT][UPDATE_CURRENT_REQUEST_CMD]: host={}, cmdType={}, cmdCode={}", host, cmdType, cmdCode);
    }

    private JSONObject getHeaderMsg(OmRonMsg msg) {
        JSONObject message = new JSONObject(true);


        // Each field is shown as hex, left-justified to two characters per byte of the field.
        String fins = String.format("%-" + msg.getHeader().getMsgFrameHeader().length * 2 + "s", ByteUtil.bytesToHexString(msg.getHeader().getMsgFrameHeader()));
        message.put("FINS", fins);
        String msgLength = String.format("%-" + msg.getHeader().getMsgLength().length * 2 + "s", ByteUtil.bytesToHexString(msg.getHeader().getMsgLength()));
        message.put("msgLength", msgLength);
        String cmd = String.format("%-" + msg.getHeader().getCmd().length * 2 + "s", ByteUtil.bytesToHexString(msg.getHeader().getCmd()));
        message.put("cmd", cmd);
        String errorCode = String.format("%-" + msg.getHeader().getErrorCode().length * 2 + "s", ByteUtil.bytesToHexString(msg.getHeader().getErrorCode()));
        message.put("errorCode", errorCode);

        return message;
    }

    /**
     * @param cmd 握手命令
     * @return 构造握手请求
     */
    private OmRonMsg createHandshakeCmd(OmRonCmd cmd) throws Exception {
        OmRonMsg omRonMsg = new OmRonMsg();
        try {
            OmRonMsg.OmRonMsgHeader msgHeader = createHandshakeMsgHeader();
            omRonMsg.setHeader(msgHeader);
            OmRonMsg.OmRonHandshakeReqFrame handshakeReqFrame = new OmRonMsg.OmRonHandshakeReqFrame();
            byte clientNodeId = getClient(cmd.getDeviceName()).getOmRonClient().getClientNodeId();
            handshakeReqFrame.setClientNodeId(new byte[]{0X00, 0X00, 0X00, clientNodeId});
            omRonMsg.setHandshakeReqFrame(handshakeReqFrame);
        } catch (Exception e) {
            LoggerUtil.logError("createHandshakeCmd", e);
        }
        return omRonMsg;
    }

    /**
     * @return 构造握手请求
     */
    private OmRonMsg createHandshakeCmd(OmRonClient client) throws Exception {
        OmRonMsg omRonMsg = new OmRonMsg();
        try {
            OmRonMsg.OmRonMsgHeader msgHeader = createHandshakeMsgHeader();
            omRonMsg.setHeader(msgHeader);
            OmRonMsg.OmRonHandshakeReqFrame handshakeReqFrame = new OmRonMsg.OmRonHandshakeReqFrame();
            handshakeReqFrame.setClientNodeId(new byte[]{0X00, 0X00, 0X00, client.getClientNodeId()});
            omRonMsg.setHandshakeReqFrame(handshakeReqFrame);
        } catch (Exception e) {
            LoggerUtil.logError("createHandshakeCmd", e);
        }
        return omRonMsg;
    }

    /**
     * Writes one channel, with the value as two bytes and a channel count of 1.
     */
    public OmRonMsg createWriteCmd(OmRonCmd cmd) throws Exception {
        OmRonMsg omRonMsg = new OmRonMsg();
        try {
            OmRonMsg.OmRonMsgHeader msgHeader = createOptMsgHeader();
            omRonMsg.setHeader(msgHeader);

            OmRonMsg.OmRonMsgFrame omRonMsgFrame = createOmRonMsgFrame(cmd);
            omRonMsgFrame.setCmdCode(OmRonCmdCodeEnum.WRITE.getCode());
            String area = getArea(cmd.getAddress());
            byte[] startAddress = getStartAddress(cmd.getAddress());
            byte[] channelCount = new byte[]{0X00, 0X01};
            byte[] data = ByteUtil.getBbs(cmd.getValue(), 2);
            omRonMsgFrame.setData(data);
            omRonMsg.setFrame(omRonMsgFrame);

            OmRonMsg.OmRonOptReqMsgFrame omRonOptReqMsgFrame = createOmRonOptReqMsgFrame(area, startAddress, channelCount);
            omRonMsg.setOptReqFrame(omRonOptReqMsgFrame);

            // Set last, once the data size is known: one two-byte word gives 26 + 2 = 28. The
            // width comes from the header's existing msgLength array, because createOptMsgHeader
            // does not set it.
            msgHeader.setMsgLength(ByteUtil.getBbs(26 + data.length, msgHeader.getMsgLength().length));
        } catch (Exception e) {
            LoggerUtil.logError("createWriteCmd", e);
            throw e;
        }
        return omRonMsg;
    }

    public OmRonMsg createReadCmd(OmRonCmd cmd) throws Exception {
        OmRonMsg omRonMsg = new OmRonMsg();
        try {
            OmRonMsg.OmRonMsgHeader msgHeader = createOptMsgHeader();
            omRonMsg.setHeader(msgHeader);

            OmRonMsg.OmRonMsgFrame omRonMsgFrame = createOmRonMsgFrame(cmd);
            omRonMsgFrame.setCmdCode(OmRonCmdCodeEnum.READ.getCode());
            omRonMsg.setFrame(omRonMsgFrame);
            String area = getArea(cmd.getAddress());
            byte[] startAddress = getStartAddress(cmd.getAddress());
            byte[] channelCount = ByteUtil.getBbs(cmd.getQuantityOfCoils(), 2);
            OmRonMsg.OmRonOptReqMsgFrame omRonOptReqMsgFrame = createOmRonOptReqMsgFrame(area, startAddress, channelCount);
            omRonMsg.setOptReqFrame(omRonOptReqMsgFrame);
            // A read request has no data, so its length is 26 whatever the channel count.
            msgHeader.setMsgLength(ByteUtil.getBbs(26, msgHeader.getMsgLength().length));
        } catch (Exception e) {
            LoggerUtil.logError("createReadCmd", e);
            throw e;
        }
        return omRonMsg;
    }

    private String getArea(String address) {
        return ADDRESS_AND_VALUE_PATTERN.split(address)[0];
    }

    /**
     * Three bytes: the two bytes getBbs gives for the word address, then a zero byte. "D100" gives
     * getBbs(100, 2) followed by 0x00. A non-numeric second part throws NumberFormatException.
     */
    private byte[] getStartAddress(String address) {
        int startAddress = Integer.parseInt(ADDRESS_AND_VALUE_PATTERN.split(address)[1]);
        byte[] addressBytes = ByteUtil.getBbs(startAddress, 2);
        return new byte[]{addressBytes[0], addressBytes[1], 0X00};
    }

    private byte getNewServiceId() {
        // The wrap happens inside the atomic update, so concurrent callers never see 256.
        int serviceId = SERVICE_ID.updateAndGet(current -> current < SERVICE_ID_UP_BOUND ? current + 1 : 0);
        // Ids above 127 are stored as negative bytes. getRspServiceId masks with 0xFF so the
        // promise key uses 0..255.
        return ByteUtil.getBbs(serviceId, 1)[0];
    }

    /**
     * Returns the last id handed out, not the next one.
     */
    public int getCurrentServiceId() {
        return SERVICE_ID.intValue();
    }

    public int getRspServiceId(OmRonMsg msg) {
        return msg.getFrame().getServiceId() & 0XFF;
    }

    private OmRonMsg.OmRonMsgHeader createHandshakeMsgHeader() throws Exception {
        OmRonMsg.OmRonMsgHeader msgHeader = new OmRonMsg.OmRonMsgHeader();
        try {
            msgHeader.setMsgFrameHeader(OmRonMsg.FINS);
            msgHeader.setMsgLength(HANDSHAKE_REQ_FRAME_LENGTH);
            msgHeader.setCmd(OmRonCmdTypeEnum.HAND_SHAKE.getType());
            msgHeader.setErrorCode(OmRonErrorCodeEnum.NORMAL.getCode());
        } catch (Exception e) {
            LoggerUtil.logError("createHandshakeMsgHeader", e);
            throw new Exception("createHandshakeMsgHeader");
        }

        return msgHeader;
    }

    private OmRonMsg.OmRonMsgHeader createOptMsgHeader() throws Exception {
        OmRonMsg.OmRonMsgHeader msgHeader = new OmRonMsg.OmRonMsgHeader();
        try {
            msgHeader.setMsgFrameHeader(OmRonMsg.FINS);
            msgHeader.setCmd(OmRonCmdTypeEnum.OPERATION.getType());
            msgHeader.setErrorCode(OmRonErrorCodeEnum.NORMAL.getCode());
        } catch (Exception e) {
            LoggerUtil.logError("createOptMsgHeader", e);
        }

        return msgHeader;
    }

    /**
     * Each call consumes a new service id. The target node is the server node id saved after the
     * handshake, and it is 0 until then.
     */
    private OmRonMsg.OmRonMsgFrame createOmRonMsgFrame(OmRonCmd cmd) throws Exception {
        OmRonMsg.OmRonMsgFrame omRonMsgFrame = new OmRonMsg.OmRonMsgFrame();
        try {
            omRonMsgFrame.setFeedbackInfo(FEEDBACK_INFO);
            omRonMsgFrame.setTargetNetworkId((byte) 0X00);
            omRonMsgFrame.setTargetUnitId((byte) 0X00);
            OmRonNettyTcpClient omRonNettyTcpClient = getClient(cmd.getDeviceName());
            OmRonClient omRonClient = omRonNettyTcpClient.getOmRonClient();
            omRonMsgFrame.setTargetNodeId(omRonClient.getServerNodeId());
            omRonMsgFrame.setSourceNetworkId((byte) 0X00);
            omRonMsgFrame.setSourceNodeId(omRonClient.getClientNodeId());
            omRonMsgFrame.setSourceUnitId((byte) 0X00);
            byte serviceId = getNewServiceId();
            omRonMsgFrame.setServiceId(serviceId);
        } catch (Exception e) {
            LoggerUtil.logError("createOmRonMsgFrame", e);
            throw e;
        }

        return omRonMsgFrame;
    }

    private OmRonMsg.OmRonOptReqMsgFrame createOmRonOptReqMsgFrame(String area, byte[] startAddress, byte[] channelCount) throws Exception {
        OmRonMsg.OmRonOptReqMsgFrame omRonOptReqMsgFrame = new OmRonMsg.OmRonOptReqMsgFrame();
        try {
            // An area prefix missing from the map makes get return null and byteValue throw. The
            // error is logged and rethrown.
            omRonOptReqMsgFrame.setMemoryAreaCode(OmRonMemoryAreaCodeEnum.map.get(area).byteValue());
            omRonOptReqMsgFrame.setStartAddress(startAddress);
            omRonOptReqMsgFrame.setChannelCount(channelCount);
        } catch (Exception e) {
            LoggerUtil.logError("createOmRonOptReqMsgFrame", e);
            throw e;
        }
        return omRonOptReqMsgFrame;
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    private OmRonMsg sendCmdSync(String host, Integer serviceId, OmRonMsg cmd) throws Exception {
        return sendSync(host, serviceId, cmd, null);
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#host")
    private OmRonMsg sendCmdSync(String host, Integer serviceId, OmRonMsg cmd, Long timeOut) throws Exception {
        return sendSync(host, serviceId, cmd, timeOut);
    }

    /**
     * Waits for the reply stored under "host:serviceId". Any failure, including an error reply, is
     * rethrown as a new exception that carries only the host. The cause is only logged.
     */
    private OmRonMsg sendSync(String host, Integer serviceId, OmRonMsg cmd, Long timeOut) throws Exception {
        OmRonMsg res = null;
        try {
            String promiseKey = getPromiseKey(host, serviceId);
            log.debug("[OM_RON_MSG][CMD][SEND]: host={} msg={}", host, cmd);
            Object response = PromiseHelper.sendSync(host, promiseKey, cmd, timeOut);
            if (response instanceof OmRonMsg) {
                res = (OmRonMsg) response;
            }
            if (null == res) {
                String msg = String.format("[OM_RON_MSG][CMD][SEND][ERROR]: host=%s res is null", host);
                throw new Exception(msg);
            }
            OmRonNettyTcpClient client = getClient(host);
            OmRonClient omRonClient = client.getOmRonClient();
            // rsp and expectRsp are recorded before the error checks, so they are kept even when
            // the reply reports an error.
            if (OmRonCmdTypeEnum.OPERATION.getName().equals(omRonClient.getCurrentRequestCmdType())) {
                ThreadLocalUtil.setMapValue("rsp", getWriteCmdRspMsg(res));
                ThreadLocalUtil.setMapValue("expectRsp", getWriteExpectResponseMsg(res, cmd));
            }
            OmRonMsg.OmRonMsgHeader header = res.getHeader();
            if (!Arrays.equals(OmRonErrorCodeEnum.NORMAL.getCode(), header.getErrorCode())) {
                String msg = String.format("[OM_RON_MSG][CMD][SEND][ERROR]: host=%s error=%s",
                        host, OmRonErrorCodeEnum.getErrorMsg(header.getErrorCode()));
                throw new Exception(msg);
            }
            OmRonMsg.OmRonOptRspMsgFrame optRspFrame = res.getOptRspFrame();
            // Requests that are not operations, such as the handshake, return here without the
            // response-code check.
            if (!OmRonCmdTypeEnum.OPERATION.getName().equals(omRonClient.getCurrentRequestCmdType())) {
                return res;
            }
            // Any of these three codes counts as success.
            if (!Arrays.equals(OmRonOptRspCodeEnum.NORMAL.getCode(), optRspFrame.getRspCode())
                    && !Arrays.equals(OmRonOptRspCodeEnum.NJ_NORMAL.getCode(), optRspFrame.getRspCode())
                    && !Arrays.equals(OmRonOptRspCodeEnum.NORMAL_1.getCode(), optRspFrame.getRspCode())) {
                String msg = String.format("[OM_RON_MSG][CMD][SEND][ERROR]: host=%s error=%s",
                        host, OmRonOptRspCodeEnum.getMsg(optRspFrame.getRspCode()));
                throw new Exception(msg);
            }
            return res;
        } catch (Exception e) {
            String msg = String.format("[OM_RON_MSG][CMD][SEND][ERROR]: host=%s", host);
            LoggerUtil.logError(msg, e);
            throw new Exception(msg);
        }
    }

    /**
     * Expected reply: the real reply with the request's addressing, service id and command code,
     * and normal codes. Header, frame and operation frame are copied into new objects first,
     * because a shallow copy of the outer message would leave them shared with res and the changes
     * below would alter the real reply.
     */
    private String getWriteExpectResponseMsg(OmRonMsg res, OmRonMsg cmd) {
        OmRonMsg expectOmRonMsg = new OmRonMsg();
        BeanUtils.copyProperties(res, expectOmRonMsg);
        OmRonMsg.OmRonMsgHeader expectHeader = new OmRonMsg.OmRonMsgHeader();
        BeanUtils.copyProperties(res.getHeader(), expectHeader);
        expectOmRonMsg.setHeader(expectHeader);
        OmRonMsg.OmRonMsgFrame expectFrame = new OmRonMsg.OmRonMsgFrame();
        BeanUtils.copyProperties(res.getFrame(), expectFrame);
        expectOmRonMsg.setFrame(expectFrame);
        OmRonMsg.OmRonOptRspMsgFrame expectOptRspFrame = new OmRonMsg.OmRonOptRspMsgFrame();
        BeanUtils.copyProperties(res.getOptRspFrame(), expectOptRspFrame);
        expectOmRonMsg.setOptRspFrame(expectOptRspFrame);
        updateWriteExpectResponse(cmd, expectOmRonMsg);
        return getWriteCmdRspMsg(expectOmRonMsg);
    }

    private static void updateWriteExpectResponse(OmRonMsg cmd, OmRonMsg expectOmRonMsg) {
        expectOmRonMsg.getHeader().setErrorCode(OmRonErrorCodeEnum.NORMAL.getCode());
        expectOmRonMsg.getHeader().setCmd(cmd.getHeader().getCmd());
        expectOmRonMsg.getFrame().setFixedAttrib(cmd.getFrame().getFixedAttrib());
        expectOmRonMsg.getFrame().setTargetNetworkId(cmd.getFrame().getTargetNetworkId());
        expectOmRonMsg.getFrame().setSourceNodeId(cmd.getFrame().getSourceNodeId());
        expectOmRonMsg.getFrame().setTargetUnitId(cmd.getFrame().getTargetUnitId());
        expectOmRonMsg.getFrame().setSourceNetworkId(cmd.getFrame().getSourceNetworkId());
        expectOmRonMsg.getFrame().setSourceNodeId(cmd.getFrame().getSourceNodeId());
        expectOmRonMsg.getFrame().setSourceUnitId(cmd.getFrame().getSourceUnitId());
        expectOmRonMsg.getFrame().setServiceId(cmd.getFrame().getServiceId());
        expectOmRonMsg.getFrame().setCmdCode(cmd.getFrame().getCmdCode());
        expectOmRonMsg.getOptRspFrame().setRspCode(OmRonOptRspCodeEnum.NORMAL.getCode());
    }

    /**
     * Host "h" with id 5 gives "h:5", and the handshake gives "h:-1". A null id gives "h:null".
     */
    public String getPromiseKey(String host, Integer serviceId) {
        return host + ":" + serviceId;
    }

    /**
     * Parses the Arrays.toString form, so "[1, 0]" gives {1, 0}. "[]" leaves one empty string, and
     * parseInt throws.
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

    private String getWriteCmdMsg(Object obj) {
        return getCommonMsg(obj, OmRonTagEnum.WRITE);
    }

    private String getWriteCmdRspMsg(Object obj) {
        return getCommonMsg(obj, OmRonTagEnum.WRITE_RSP);
    }

    private String getReadCmdMsg(Object obj) {
        return getCommonMsg(obj, OmRonTagEnum.READ);
    }

    private String getReadCmdRspMsg(Object obj) {
        return getCommonMsg(obj, OmRonTagEnum.READ_RSP);
    }

    private String getHandshakeCmdMsg(Object obj) {
        return getCommonMsg(obj, OmRonTagEnum.HAND_SHARK);
    }

    private String getHandshakeRspMsg(Object obj) {
        return getCommonMsg(obj, OmRonTagEnum.HAND_SHARK_RSP);
    }

    /**
     * Includes fields tagged COMMON or with the given tag, keyed by the tag value in the order the
     * fields were collected. A later field with the same tag value overwrites an earlier one.
     */
    private String getCommonMsg(Object obj, OmRonTagEnum tagEnum) {
        List<Field> fields = new ArrayList<>();
        getAllFields(obj.getClass(), fields);
        JSONObject json = new JSONObject(true);
        CommonTag tag;
        for (Field field : fields) {
            boolean hasAnnotation = field.isAnnotationPresent(CommonTag.class);
            if (!hasAnnotation) {
                continue;
            }
            tag = field.getAnnotation(CommonTag.class);
            if (!ArrayUtils.contains(tag.scope(), OmRonTagEnum.COMMON)
                    && !ArrayUtils.contains(tag.scope(), tagEnum)) {
                continue;
            }
            setFieldMsg(obj, json, field, tag);

        }
        return json.toString();
    }

    /**
     * Collects the declared fields of clazz and, recursively, of each non-primitive field's type,
     * so the fields of nested frames are included.
     */
    public void getAllFields(Class<?> clazz, List<Field> res) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            res.add(field);
            if (!field.getType().isPrimitive()) {
                getAllFields(field.getType(), res);
            }
        }
    }

    /**
     * Only Byte and byte[] values are rendered, as hex left-justified to tag.digits. Any other
     * non-null value becomes "", and null stays null.
     */
    private void setFieldMsg(Object obj, JSONObject json, Field field, CommonTag tag) {
        try {
            field.setAccessible(true);
            Object fieldValue = getFieldValue(field, obj);
            String format;
            if (null != fieldValue) {
                format = "";
                if (fieldValue instanceof Byte) {
                    format = String.format("%-" + tag.digits() + "s", ByteUtil.bytesToHexString(new byte[]{(byte) fieldValue}));
                } else if (fieldValue instanceof byte[]) {
                    format = String.format("%-" + tag.digits() + "s", ByteUtil.bytesToHexString((byte[]) fieldValue));
                }
                json.put(tag.value(), format);
            } else {
                json.put(tag.value(), null);
            }
        } catch (IllegalAccessException e) {
            LoggerUtil.logError("getField", e);
        }
    }

    /**
     * Fields of obj's own class are read directly. A field of another class is read from the first
     * field of obj whose type is that class, one level deep only. Anything else gives null.
     */
    private Object getFieldValue(Field field, Object obj) throws IllegalAccessException {
        Class<?> fieldClass = field.getDeclaringClass();
        if (fieldClass.equals(obj.getClass())) {
            return field.get(obj);
        }
        Field[] declaredFields = obj.getClass().getDeclaredFields();
        for (Field declareField : declaredFields) {
            declareField.setAccessible(true);
            if (fieldClass.equals(declareField.getType())) {
                return field.get(declareField.get(obj));
            }
        }
        return null;
    }
}
