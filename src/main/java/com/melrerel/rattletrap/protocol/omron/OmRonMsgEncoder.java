/*
 * Serialises OmRonMsg requests onto the wire in the same field order the decoder reads responses.
 * encode writes the header first, then the handshake body or the operation body chosen by the
 * header command; any other command gets the header alone. The length field is copied from the
 * header as given, so the caller must fill it to match the body. Each writer also builds a debug
 * line from the same fields, prefixed with the OmRonClient's device name, ip and port, and
 * exceptions are caught and logged.
 */
package com.melrerel.rattletrap.protocol.omron;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdCodeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * OMRon消息编码
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class OmRonMsgEncoder extends MessageToByteEncoder<OmRonMsg> {

    /**
     * Used only for device name, ip and port in the debug lines.
     */
    private OmRonClient omRonClient;

    @Override
    protected void encode(ChannelHandlerContext ctx, OmRonMsg msg, ByteBuf out) {
        try {
            OmRonMsg.OmRonMsgHeader header = msg.getHeader();
            // 写消息头
            writeMsgHeader(header, out);

            // Compares against the request command types; a header carrying any other command
            // leaves only the header bytes in out.
            if (Arrays.equals(OmRonCmdTypeEnum.HAND_SHAKE.getType(), header.getCmd())) {
                // 写握手消息
                writeHandshakeMsg(msg.getHandshakeReqFrame(), out);
            } else if (Arrays.equals(OmRonCmdTypeEnum.OPERATION.getType(), header.getCmd())) {
                // 写操作消息
                writeOptMsg(msg, out);
            }
        } catch (Exception e) {
            // The error is logged here rather than passed on to the pipeline.
            LoggerUtil.logError("encode", e);
        }
    }

    /**
     * 写操作消息
     *
     * @param omRonMsg 操作消息对象
     * @param out      接收数据缓冲区
     */
    private void writeOptMsg(OmRonMsg omRonMsg, ByteBuf out) {
        // The log line is built alongside the writes, so it lists the fields in the same order as
        // the bytes.
        StringBuilder msg = new StringBuilder();
        msg.append("[OM_RON][CMD_CODE][OPT]: ");
        msg.append(" deviceName=").append(omRonClient.getDeviceName());
        msg.append(" ip=").append(omRonClient.getIp());
        msg.append(" port=").append(omRonClient.getPort());

        OmRonMsg.OmRonMsgFrame frame = omRonMsg.getFrame();

        // 写反馈信息
        out.writeByte(frame.getFeedbackInfo());
        msg.append(" feedbackInfo=").append(ByteUtil.bytesToHexString(new byte[]{frame.getFeedbackInfo()}));

        // 写固定属性
        out.writeBytes(frame.getFixedAttrib());
        msg.append(" fixedAttrib=").append(ByteUtil.bytesToHexString(frame.getFixedAttrib()));

        // 写目标网络ID
        out.writeByte(frame.getTargetNetworkId());
        msg.append(" targetNetworkId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getTargetNetworkId()}));

        // 写目标节点ID
        out.writeByte(frame.getTargetNodeId());
        msg.append(" targetNodeId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getTargetNodeId()}));

        // 写目标单元ID
        out.writeByte(frame.getTargetUnitId());
        msg.append(" targetUnitId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getTargetUnitId()}));

        // 写源网络ID
        out.writeByte(frame.getSourceNetworkId());
        msg.append(" sourceNetworkId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getSourceNetworkId()}));

        // 写源节点ID
        out.writeByte(frame.getSourceNodeId());
        msg.append(" sourceNodeId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getSourceNodeId()}));

        // 写源单元ID
        out.writeByte(frame.getSourceUnitId());
        msg.append(" sourceUnitId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getSourceUnitId()}));

        // 写服务ID
        out.writeByte(frame.getServiceId());
        msg.append(" serviceId=").append(ByteUtil.bytesToHexString(new byte[]{frame.getServiceId()}));

        // 写命令代码
        out.writeBytes(frame.getCmdCode());
        msg.append(" cmdCode=").append(ByteUtil.bytesToHexString(frame.getCmdCode()));

        // After the shared frame fields come the request fields: memory area code, start address
        // and channel count, in that order.
        OmRonMsg.OmRonOptReqMsgFrame optReqMsgFrame = omRonMsg.getOptReqFrame();

        // 写内存区域代码
        out.writeByte(optReqMsgFrame.getMemoryAreaCode());
        msg.append(" memoryAreaCode=").append(ByteUtil.bytesToHexString(new byte[]{optReqMsgFrame.getMemoryAreaCode()}));

        // 写起始地址
        out.writeBytes(optReqMsgFrame.getStartAddress());
        msg.append(" startAddress=").append(ByteUtil.bytesToHexString(optReqMsgFrame.getStartAddress()));

        // 写通道计数
        out.writeBytes(optReqMsgFrame.getChannelCount());
        msg.append(" channelCount=").append(ByteUtil.bytesToHexString(optReqMsgFrame.getChannelCount()));

        // Data is appended only for a WRITE command with a non-empty array; any other request ends
        // at the channel count.
        if (Arrays.equals(OmRonCmdCodeEnum.WRITE.getCode(), frame.getCmdCode()) && frame.getData() != null && frame.getData().length > 0) {
            // 写数据
            for (Byte b : frame.getData()) {
                out.writeByte(b);
            }
            msg.append(" data=").append(ByteUtil.bytesToHexString(frame.getData()));
        }

        log.debug(msg.toString());
    }

    /**
     * 写握手消息
     *
     * @param handshakeReqFrame 握手请求帧对象
     * @param out               接收数据缓冲区
     */
    private void writeHandshakeMsg(OmRonMsg.OmRonHandshakeReqFrame handshakeReqFrame, ByteBuf out) {
        // The handshake body is only the client node ID array, written as is.
        StringBuilder msg = new StringBuilder();
        msg.append("[OM_RON][CMD_CODE][HAND_SHAKE]: ");
        msg.append(" deviceName=").append(omRonClient.getDeviceName());
        msg.append(" ip=").append(omRonClient.getIp());
        msg.append(" port=").append(omRonClient.getPort());

        // 写客户端节点ID
        out.writeBytes(handshakeReqFrame.getClientNodeId());
        msg.append(" clientNodeId=").append(ByteUtil.bytesToHexString(handshakeReqFrame.getClientNodeId()));

        log.debug(msg.toString());
    }

    /**
     * 写消息头
     *
     * @param header 消息头对象
     * @param out    接收数据缓冲区
     */
    private void writeMsgHeader(OmRonMsg.OmRonMsgHeader header, ByteBuf out) {
        // Writes the four header parts in the order decode reads them: frame header, length,
        // command, error code. The length bytes are written unchanged, not recomputed from the
        // body.
        StringBuilder msg = new StringBuilder();
        msg.append("[OM_RON][CMD_CODE][HEADER]: ");
        msg.append(" deviceName=").append(omRonClient.getDeviceName());
        msg.append(" ip=").append(omRonClient.getIp());
        msg.append(" port=").append(omRonClient.getPort());

        // 写消息帧头
        out.writeBytes(header.getMsgFrameHeader());
        // The frame header is logged as text decoded with the platform charset, while the other
        // fields are logged as hex.
        msg.append(" msgFrameHeader=").append(new String(header.getMsgFrameHeader()));

        // 写消息长度
        out.writeBytes(header.getMsgLength());
        msg.append(" msgLength=").append(ByteUtil.bytesToHexString(header.getMsgLength()));

        // 写命令
        out.writeBytes(header.getCmd());
        msg.append(" cmd=").append(ByteUtil.bytesToHexString(header.getCmd()));

        // 写错误代码
        out.writeBytes(header.getErrorCode());
        msg.append(" errorCode=").append(ByteUtil.bytesToHexString(header.getErrorCode()));

        log.debug(msg.toString());
    }
}
