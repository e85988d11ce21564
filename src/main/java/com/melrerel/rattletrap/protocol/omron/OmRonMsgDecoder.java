/*
 * Turns bytes received from the device into OmRonMsg objects for the next pipeline handler. decode
 * checks the fixed header, reads the big-endian length field and waits until the whole body is
 * buffered. It then dispatches on the header command to doHandshakeRsp or doOperationRsp, and the
 * latter dispatches on the command code to readRsp or writeRsp, each of which adds one message to
 * out. The shared OmRonClient supplies the pending request type and code, which decide how an
 * IOT_CLIENT response is read, plus the device name, ip and port used in the log lines. Exceptions
 * are caught and logged.
 */
package com.melrerel.rattletrap.protocol.omron;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdCodeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdTypeEnum;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonErrorCodeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * OmRon协议解码器
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class OmRonMsgDecoder extends ByteToMessageDecoder {

    /**
     * Connection whose pending request type and code steer the dispatch below and whose name, ip
     * and port are logged; decode reads it on every path past the first length check, and an
     * exception from it is caught and only logged.
     */
    private OmRonClient omRonClient;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            // 检查可读字节数量是否不足报文头的长度
            if (in.readableBytes() < 16) {
                log.error("[OM_RON]: deviceName={} ip={} port={} in.readableBytes() < msgHeaderLength={}",
                        omRonClient.getDeviceName(),
                        omRonClient.getIp(),
                        omRonClient.getPort(),
                        16);
                // Nothing has been read yet, so returning here leaves the bytes in place and
                // ByteToMessageDecoder calls decode again once more data arrives.
                return;
            }

            // 标记当前读取位置
            in.markReaderIndex();

            // 创建并读取报文头
            OmRonMsg.OmRonMsgHeader msgHeader = new OmRonMsg.OmRonMsgHeader();
            // Reads exactly as many bytes as the frame-header array holds, so that array's length
            // fixes how many bytes are compared against OmRonMsg.FINS below.
            in.readBytes(msgHeader.getMsgFrameHeader());

            // 校验报文头
            String rspMsgFrameHeader = new String(msgHeader.getMsgFrameHeader(), StandardCharsets.UTF_8);
            // Unlike the short-body case further down, this return does not reset the reader
            // index, so the bytes read so far stay consumed and the next call starts after them.
            if (!Arrays.equals(msgHeader.getMsgFrameHeader(), OmRonMsg.FINS)) {
                log.error("[OM_RON]: deviceName={} ip={} port={} rspMsgFrameHeader={} {}",
                        omRonClient.getDeviceName(),
                        omRonClient.getIp(),
                        omRonClient.getPort(),
                        rspMsgFrameHeader,
                        OmRonErrorCodeEnum.HEADER_NOT_FINS_ASCII.getMsg());
                return;
            }

            // 读取消息长度
            in.readBytes(msgHeader.getMsgLength());
            // Copies the length bytes into a scratch buffer so readInt can read them as a
            // big-endian int; for example 00 00 00 1C gives 28. readInt takes four bytes, so a
            // shorter length array would throw into the catch below.
            ByteBuf buffer = Unpooled.buffer(msgHeader.getMsgLength().length);
            buffer.writeBytes(msgHeader.getMsgLength());
            int msgLength = buffer.readInt();

            // 校验消息长度是否足以包含命令和错误码
            int minMsgLength = msgHeader.getCmd().length + msgHeader.getErrorCode().length;
            // The length counts the bytes after the length field, so it must at least cover the
            // command and error code read next; a shorter frame is dropped with the bytes read so
            // far left consumed.
            if (msgLength < minMsgLength) {
                log.error("[OM_RON]: deviceName={} ip={} port={} msgLength={} < minMsgLength={}",
                        omRonClient.getDeviceName(),
                        omRonClient.getIp(),
                        omRonClient.getPort(),
                        msgLength,
                        minMsgLength);
                return;
            }

            // 检查可读字节数量是否小于消息长度
            if (in.readableBytes() < msgLength) {
                // Rewinding to the mark taken before the header means the whole frame, header
                // included, is parsed again once the rest of the body has arrived.
                in.resetReaderIndex();
                log.error("[OM_RON]: deviceName={} ip={} port={} in.readableBytes() < msgLength={}",
                        omRonClient.getDeviceName(),
                        omRonClient.getIp(),
                        omRonClient.getPort(),
                        msgLength);
                return;
            }

            // 继续读取命令和错误码
            in.readBytes(msgHeader.getCmd());
            // From here msgLength tracks the body bytes still unread; it is handed to
            // doOperationRsp so that method can check and consume exactly that many.
            msgLength -= msgHeader.getCmd().length;
            in.readBytes(msgHeader.getErrorCode());
            msgLength -= msgHeader.getErrorCode().length;

            byte[] rspCmdType = msgHeader.getCmd();
            String currentRequestCmdType = omRonClient.getCurrentRequestCmdType();

            // 判断命令类型
            boolean isHandshakeCmdType = Arrays.equals(OmRonCmdTypeEnum.HAND_SHAKE_RSP.getType(), rspCmdType);
            boolean isOperationCmdType = Arrays.equals(OmRonCmdTypeEnum.OPERATION_RSP.getType(), rspCmdType);
            // A response is a handshake if its command is the handshake response type, or the
            // IOT_CLIENT response type while the client's pending request is the handshake;
            // operations follow the same rule. A command matching neither branch adds nothing to
            // out.
            boolean isIotClientCmdType = Arrays.equals(OmRonCmdTypeEnum.IOT_CLIENT_RSP.getType(), msgHeader.getCmd());

            // 根据命令类型进行处理
            if (isHandshakeCmdType || (isIotClientCmdType && OmRonCmdTypeEnum.HAND_SHAKE.getName().equals(currentRequestCmdType))) {
                // 处理握手响应
                doHandshakeRsp(in, out, msgHeader);
            } else if (isOperationCmdType || (isIotClientCmdType && OmRonCmdTypeEnum.OPERATION.getName().equals(currentRequestCmdType))) {
                // 处理操作响应
                doOperationRsp(in, msgLength, out, msgHeader);
            }
        } catch (Exception e) {
            // The error is only logged here and is not passed on to the pipeline's exception
            // handling.
            LoggerUtil.logError("decode", e);
        }
    }

    /**
     * 处理握手响应
     *
     * @param in        输入缓冲区
     * @param out       输出列表
     * @param msgHeader 消息头
     */
    private void doHandshakeRsp(ByteBuf in, List<Object> out, OmRonMsg.OmRonMsgHeader msgHeader) {
        // 读取客户端节点ID
        OmRonMsg.OmRonHandshakeReqFrame handshakeReqFrame = new OmRonMsg.OmRonHandshakeReqFrame();
        // The handshake body is read by array sizes alone, client node ID then server node ID,
        // without consulting msgLength.
        in.readBytes(handshakeReqFrame.getClientNodeId());

        // 读取服务器节点ID
        OmRonMsg.OmRonHandshakeRspFrame handshakeRspFrame = new OmRonMsg.OmRonHandshakeRspFrame();
        in.readBytes(handshakeRspFrame.getServerNodeId());

        // 记录日志
        log.debug("[OM_RON][HAND_SHAKE_RSP]: deviceName={} ip={} port={} success clientNodeId={}, serverNodeId={}",
                omRonClient.getDeviceName(),
                omRonClient.getIp(),
                omRonClient.getPort(),
                ByteUtil.bytesToHexString(handshakeReqFrame.getClientNodeId()),
                ByteUtil.bytesToHexString(handshakeRspFrame.getServerNodeId()));

        // 创建握手响应消息并添加到输出列表
        OmRonMsg msg = new OmRonMsg();
        // The message handed on carries the decoded header plus both node IDs.
        msg.setHeader(msgHeader);
        msg.setHandshakeReqFrame(handshakeReqFrame);
        msg.setHandshakeRspFrame(handshakeRspFrame);
        out.add(msg);
    }

    /**
     * 处理操作响应
     *
     * @param in        输入缓冲区
     * @param msgLength 消息长度
     * @param out       输出列表
     * @param msgHeader 消息头
     */
    private void doOperationRsp(ByteBuf in, int msgLength, List<Object> out, OmRonMsg.OmRonMsgHeader msgHeader) {
        // 提取反馈信息
        OmRonMsg.OmRonMsgFrame omRonMsgFrame = new OmRonMsg.OmRonMsgFrame();
        // 创建操作响应消息帧
        OmRonMsg.OmRonOptRspMsgFrame omRonOptRspMsgFrame = new OmRonMsg.OmRonOptRspMsgFrame();

        // 校验剩余长度是否足以包含操作响应帧的固定部分
        int frameLength = 8 + omRonMsgFrame.getFixedAttrib().length
                + omRonMsgFrame.getCmdCode().length
                + omRonOptRspMsgFrame.getRspCode().length;
        // The constant 8 covers the single-byte fields read below: feedback info, three target
        // IDs, three source IDs and the service ID (1 + 3 + 3 + 1).
        if (msgLength < frameLength) {
            log.error("[OM_RON][OPERATION_RSP]: deviceName={} ip={} port={} msgLength={} < frameLength={}",
                    omRonClient.getDeviceName(),
                    omRonClient.getIp(),
                    omRonClient.getPort(),
                    msgLength,
                    frameLength);
            // The readable check in decode guarantees msgLength bytes are buffered, so skipping
            // them discards the rest of this frame and leaves the reader at the next one.
            in.skipBytes(msgLength);
            return;
        }

        // Fields are read in wire order, each one reducing msgLength, so what remains after the
        // response code is the data length passed to readRsp.
        omRonMsgFrame.setFeedbackInfo(in.readByte());
        msgLength -= 1; // 反馈信息长度
        in.readBytes(omRonMsgFrame.getFixedAttrib());
        msgLength -= omRonMsgFrame.getFixedAttrib().length;

        // 提取目标和源信息
        omRonMsgFrame.setTargetNetworkId(in.readByte());
        msgLength -= 1;
        omRonMsgFrame.setTargetNodeId(in.readByte());
        msgLength -= 1;
        omRonMsgFrame.setTargetUnitId(in.readByte());
        msgLength -= 1;
        omRonMsgFrame.setSourceNetworkId(in.readByte());
        msgLength -= 1;
        omRonMsgFrame.setSourceNodeId(in.readByte());
        msgLength -= 1;
        omRonMsgFrame.setSourceUnitId(in.readByte());
        msgLength -= 1;

        // 提取服务ID
        omRonMsgFrame.setServiceId(in.readByte());
        msgLength -= 1;

        // 提取命令代码
        in.readBytes(omRonMsgFrame.getCmdCode());
        msgLength -= omRonMsgFrame.getCmdCode().length;

        // 提取响应代码
        in.readBytes(omRonOptRspMsgFrame.getRspCode());
        msgLength -= omRonOptRspMsgFrame.getRspCode().length;

        byte[] rspCmdCode = omRonMsgFrame.getCmdCode();
        // The command code is resolved like the command type in decode: an IOT_CLIENT code takes
        // its meaning from the client's pending request code, and a code matching neither branch
        // adds nothing to out.
        String currentRequestCmdCode = omRonClient.getCurrentRequestCmdCode();

        // 判断命令类型
        boolean isReadCmd = Arrays.equals(OmRonCmdCodeEnum.READ.getCode(), rspCmdCode);
        boolean isWriteCmd = Arrays.equals(OmRonCmdCodeEnum.WRITE.getCode(), rspCmdCode);
        boolean isIotClientCmd = Arrays.equals(OmRonCmdCodeEnum.IOT_CLIENT.getCode(), rspCmdCode);

        // 根据命令类型进行处理
        if (isReadCmd || (isIotClientCmd && OmRonCmdCodeEnum.READ.getName().equals(currentRequestCmdCode))) {
            // 处理读取命令响应
            readRsp(in, msgLength, omRonMsgFrame, out, msgHeader, omRonOptRspMsgFrame);
        } else if (isWriteCmd || (isIotClientCmd && OmRonCmdCodeEnum.WRITE.getName().equals(currentRequestCmdCode))) {
            // 处理写入命令响应
            writeRsp(omRonMsgFrame, out, msgHeader, omRonOptRspMsgFrame);
        }

        // 记录日志
        log.debug("[OM_RON][OPERATION_RSP]: success");
    }

    /**
     * 读取命令响应
     *
     * @param in                 输入缓冲区
     * @param dataLength         数据长度
     * @param omRonMsgFrame      消息帧
     * @param out                输出列表
     * @param msgHeader          消息头
     * @param omRonOptRspMsgFrame 操作响应消息帧
     */
    private void readRsp(ByteBuf in, int dataLength, OmRonMsg.OmRonMsgFrame omRonMsgFrame, List<Object> out, OmRonMsg.OmRonMsgHeader msgHeader, OmRonMsg.OmRonOptRspMsgFrame omRonOptRspMsgFrame) {
        // 读取数据
        byte[] data = new byte[dataLength];
        // dataLength is whatever the length field left after every fixed field, so all remaining
        // body bytes become the data; a remainder of zero yields an empty array and reads nothing.
        in.readBytes(data);
        omRonMsgFrame.setData(data);

        // 创建操作响应消息并添加到输出列表
        OmRonMsg msg = new OmRonMsg();
        // The frame objects filled in doOperationRsp go into the message, so the receiver sees the
        // addresses, service ID, command code and response code alongside the data.
        msg.setHeader(msgHeader);
        msg.setFrame(omRonMsgFrame);
        msg.setOptRspFrame(omRonOptRspMsgFrame);
        out.add(msg);

        // 记录日志
        log.debug("[OM_RON][READ_RSP]: success dataLength={}, data={}", dataLength, ByteUtil.bytesToHexString(data));
    }

    /**
     * 写入命令响应
     *
     * @param omRonMsgFrame      消息帧
     * @param out                输出列表
     * @param msgHeader          消息头
     * @param omRonOptRspMsgFrame 操作响应消息帧
     */
    private void writeRsp(OmRonMsg.OmRonMsgFrame omRonMsgFrame, List<Object> out, OmRonMsg.OmRonMsgHeader msgHeader, OmRonMsg.OmRonOptRspMsgFrame omRonOptRspMsgFrame) {
        // 创建操作响应消息并添加到输出列表
        OmRonMsg msg = new OmRonMsg();
        // No further bytes are read for a write response; the message holds the header, frame and
        // response code only.
        msg.setHeader(msgHeader);
        msg.setFrame(omRonMsgFrame);
        msg.setOptRspFrame(omRonOptRspMsgFrame);
        out.add(msg);

        // 记录日志
        log.debug("[OM_RON][WRITE_RSP]: deviceName={} ip={} port={} success",
                omRonClient.getDeviceName(),
                omRonClient.getIp(),
                omRonClient.getPort());
    }
}
