package com.melrerel.rattletrap.protocol.omron.enums;

/**
 * FINS 命令码(2字节)
 */
public enum OmRonCmdCodeEnum {

    /**
     * 内存区域读
     */
    READ(new byte[]{0x01, 0x01}, "READ"),

    /**
     * 内存区域写
     */
    WRITE(new byte[]{0x01, 0x02}, "WRITE"),

    /**
     * 模拟器(IoT客户端)的响应: 命令码为全0, 按当前请求命令处理
     */
    IOT_CLIENT(new byte[]{0x00, 0x00}, "IOT_CLIENT");

    private final byte[] code;

    private final String name;

    OmRonCmdCodeEnum(byte[] code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns a copy so callers cannot alter the bytes shared by the constant.
     */
    public byte[] getCode() {
        return code.clone();
    }

    public String getName() {
        return name;
    }
}
