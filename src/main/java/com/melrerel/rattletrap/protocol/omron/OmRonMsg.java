package com.melrerel.rattletrap.protocol.omron;

import com.melrerel.rattletrap.protocol.omron.annotations.CommonTag;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonTagEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * OmRon 协议数据帧 uses fins protocol
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OmRonMsg {

    /**
     * These four bytes open every frame, and msgFrameHeader is expected to hold exactly them.
     */
    public static final byte[] FINS = new byte[]{0x46, 0x49, 0x4E, 0x53}; // "FINS" --> hex
    /**
     * This is the four 4-byte fields of OmRonMsgHeader: 4 + 4 + 4 + 4 = 16.
     */
    public static final int OM_RON_MSG_HEADER_LENGTH = 16;
    public static final int OM_RON_CMD_LENGTH = 4;
    public static final int OM_RON_ERROR_CODE_LENGTH = 4;
    public static final int OM_RON_FEEDBACK_INFO_LENGTH = 1;
    public static final int OM_RON_FIXED_ATTRIB_LENGTH = 2;
    public static final int OM_RON_TARGET_NETWORK_ID_LENGTH = 1;
    public static final int OM_RON_TARGET_NODE_ID_LENGTH = 1;
    public static final int OM_RON_TARGET_UNIT_ID_LENGTH = 1;
    public static final int OM_RON_SOURCE_NETWORK_ID_LENGTH = 1;
    public static final int OM_RON_SOURCE_NODE_ID_LENGTH = 1;
    public static final int OM_RON_SOURCE_UNIT_ID_LENGTH = 1;
    public static final int OM_RON_SERVICE_ID_LENGTH = 1;
    public static final int OM_RON_CMD_CODE_LENGTH = 2;
    public static final int OM_RON_MEMORY_AREA_CODE_LENGTH = 1;
    public static final int OM_RON_START_ADDRESS_LENGTH = 3;
    public static final int OM_RON_CHANNEL_COUNT_LENGTH = 2;
    /**
     * This is the sum of the constants for cmd, errorCode, the fixed OmRonMsgFrame fields and the
     * three operand fields: 4 + 4 + (1+2+1+1+1+1+1+1+1) + 2 + (1+3+2) = 26. That is every byte
     * after msgLength in a read or write request that carries no data.
     */
    public static final int OM_RON_OPT_COMMON_MSG_LENGTH = 26;

    /**
     * Lombok's all-args constructor takes these parts in declaration order, so reordering the
     * fields changes its signature. Which parts are filled depends on the message kind.
     */
    private OmRonMsgHeader header;

    private OmRonMsgFrame frame;

    private OmRonOptReqMsgFrame optReqFrame;

    private OmRonOptRspMsgFrame optRspFrame;

    private OmRonHandshakeReqFrame handshakeReqFrame;

    private OmRonHandshakeRspFrame handshakeRspFrame;

    /**
     * Each field here is 4 bytes, matching the header constants. Where present, digits is kept at
     * twice the byte count (4 bytes gives 8), so keep that pairing when resizing an array.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonMsgHeader {
        /**
         * 报文头
         */
        @CommonTag(value = "msgFrameHeader",
                digits = 8,
                scope = OmRonTagEnum.COMMON)
        private byte[] msgFrameHeader = new byte[4]; //报文头: 固定为 46494E53 (FINS)
        /**
         * 数据长度
         */
        @CommonTag(value = "msgLength",
                digits = 8,
                scope = OmRonTagEnum.COMMON)
        private byte[] msgLength = new byte[4]; //报文 长度
        /**
         * 指令类型
         */
        @CommonTag(value = "cmd",
                digits = 8,
                scope = OmRonTagEnum.COMMON)
        private byte[] cmd = new byte[4]; // 指令 类型
        /**
         * 错误
         */
        @CommonTag(value = "errorCode",
                digits = 8,
                scope = OmRonTagEnum.COMMON)
        private byte[] errorCode = new byte[4]; // 错误码
    }

    /**
     * The scope list on each field names the message kinds it belongs to. Every field except data
     * is shared by read and write requests and their responses.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonMsgFrame {
        /**
         * 反馈信息
         */
        @CommonTag(value = "feedbackInfo",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte feedbackInfo; // 反馈信息

        /**
         * 固定属性
         */
        @CommonTag(value = "fixedAttrib",
                digits = 4,
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte[] fixedAttrib = new byte[]{0x00, 0x02}; // 固定属性

        /**
         * 目标网络号
         */
        @CommonTag(value = "targetNetworkId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte targetNetworkId; // 目标网络号

        /**
         * 目标节点号
         */
        @CommonTag(value = "targetNodeId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte targetNodeId; // 目标节点号

        /**
         * 目标单元号
         */
        @CommonTag(value = "targetUnitId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte targetUnitId; // 目标单元号

        /**
         * 源网络号
         */
        @CommonTag(value = "sourceNetworkId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte sourceNetworkId; // 源网络号

        /**
         * 源节点号
         */
        @CommonTag(value = "sourceNodeId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte sourceNodeId; // 源节点号

        /**
         * 源单元号
         */
        @CommonTag(value = "sourceUnitId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte sourceUnitId; // 源单元号

        /**
         * 设备服务号
         */
        @CommonTag(value = "serviceId",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte serviceId; // 设备服务号

        /**
         * 指令码
         */
        @CommonTag(value = "cmdCode",
                digits = 4,
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE,
                        OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte[] cmdCode = new byte[2]; // 指令码

        /**
         * data数据
         */
        @CommonTag(value = "data",
                digits = 8,
                scope = {OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE})
        private byte[] data; // data数据
    }

    /**
     * These operand fields appear only in READ and WRITE requests. Their array sizes match
     * OM_RON_START_ADDRESS_LENGTH and OM_RON_CHANNEL_COUNT_LENGTH.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonOptReqMsgFrame {
        /**
         * 内存区域代码
         */
        @CommonTag(value = "memoryAreaCode",
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE})
        private byte memoryAreaCode; // 内存区域代码 --operand

        /**
         * 起始地址
         */
        @CommonTag(value = "startAddress",
                digits = 6,
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE})
        private byte[] startAddress = new byte[3]; // 起始地址

        /**
         * 通道数量
         */
        @CommonTag(value = "channelCount",
                digits = 4,
                scope = {OmRonTagEnum.READ,
                        OmRonTagEnum.WRITE})
        private byte[] channelCount = new byte[2]; // 通道数量
    }

    /**
     * This is present only in READ_RSP and WRITE_RSP. It is 2 bytes long, and unlike the other
     * 2-byte arrays it sets no digits value.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonOptRspMsgFrame {
        /**
         * 完成码
         */
        @CommonTag(value = "rspCode",
                scope = {OmRonTagEnum.READ_RSP,
                        OmRonTagEnum.WRITE_RSP})
        private byte[] rspCode = new byte[2]; // 完成码
    }

    /**
     * The scope includes both HAND_SHARK and HAND_SHARK_RSP, so the client node id appears in the
     * request and is also carried in the reply.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonHandshakeReqFrame {
        /**
         * 握手帧 源节点号
         */
        @CommonTag(value = "clientNodeId",
                digits = 8,
                scope = {OmRonTagEnum.HAND_SHARK,
                        OmRonTagEnum.HAND_SHARK_RSP})
        public byte[] clientNodeId = new byte[4]; // 握手帧 源节点号
    }

    /**
     * This belongs to HAND_SHARK_RSP only; a handshake request never carries a server node id.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonHandshakeRspFrame {
        /**
         * 目标节点号
         */
        @CommonTag(value = "serverNodeId",
                digits = 8,
                scope = {OmRonTagEnum.HAND_SHARK_RSP})
        private byte[] serverNodeId = new byte[4]; // 目标节点号
    }

}
