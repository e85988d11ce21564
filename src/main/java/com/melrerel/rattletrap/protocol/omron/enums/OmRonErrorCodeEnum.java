package com.melrerel.rattletrap.protocol.omron.enums;

import com.melrerel.rattletrap.common.ByteUtil;

import java.util.Arrays;

/**
 * FINS/TCP 报文头的错误码(4字节)
 */
public enum OmRonErrorCodeEnum {

    NORMAL(0x00, "normal"),

    HEADER_NOT_FINS_ASCII(0x01, "the header is not 'FINS' (ASCII code)"),

    DATA_LENGTH_TOO_LONG(0x02, "the data length is too long"),

    COMMAND_NOT_SUPPORTED(0x03, "the command is not supported"),

    ALL_CONNECTIONS_IN_USE(0x20, "all connections are in use"),

    NODE_ALREADY_CONNECTED(0x21, "the specified node is already connected"),

    PROTECTED_NODE(0x22, "attempt to access a protected node from an unspecified IP address"),

    CLIENT_NODE_OUT_OF_RANGE(0x23, "the client FINS node address is out of range"),

    SAME_NODE_ADDRESS(0x24, "the same FINS node address is being used by the client and server"),

    NO_NODE_ADDRESS_AVAILABLE(0x25, "all the node addresses available for allocation have been used");

    private final byte[] code;

    private final String msg;

    OmRonErrorCodeEnum(int code, String msg) {
        // Stored as a 4-byte array so it can be compared by content with the 4-byte error field of
        // the header.
        this.code = ByteUtil.getBbs(code, 4);
        this.msg = msg;
    }

    public byte[] getCode() {
        return code.clone();
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Lookup compares array content, so an array of any other length never matches. An unmatched
     * code returns text with its hex value, not null.
     */
    public static String getErrorMsg(byte[] code) {
        for (OmRonErrorCodeEnum errorCodeEnum : values()) {
            if (Arrays.equals(errorCodeEnum.code, code)) {
                return errorCodeEnum.msg;
            }
        }
        return "unknown error code " + ByteUtil.bytesToHexString(code);
    }
}
