package com.melrerel.rattletrap.protocol.omron.enums;

/**
 * FINS/TCP 报文头的命令类型(4字节)
 */
public enum OmRonCmdTypeEnum {

    /**
     * 客户端发送节点地址(握手请求)
     */
    HAND_SHAKE(new byte[]{0x00, 0x00, 0x00, 0x00}, "HAND_SHAKE"),

    /**
     * 服务端返回节点地址(握手响应)
     */
    HAND_SHAKE_RSP(new byte[]{0x00, 0x00, 0x00, 0x01}, "HAND_SHAKE_RSP"),

    /**
     * 发送FINS帧(读写操作)
     */
    OPERATION(new byte[]{0x00, 0x00, 0x00, 0x02}, "OPERATION"),

    /**
     * FINS帧的响应, 与请求使用同一命令
     */
    OPERATION_RSP(new byte[]{0x00, 0x00, 0x00, 0x02}, "OPERATION_RSP"),

    /**
     * 模拟器(IoT客户端)的响应: 命令字段为全0, 按当前请求类型处理
     */
    IOT_CLIENT_RSP(new byte[]{0x00, 0x00, 0x00, 0x00}, "IOT_CLIENT_RSP");

    private final byte[] type;

    private final String name;

    OmRonCmdTypeEnum(byte[] type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Returns a copy. HAND_SHAKE and IOT_CLIENT_RSP share the same bytes, as do OPERATION and
     * OPERATION_RSP. Bytes alone cannot tell them apart, so the current request type has to
     * decide.
     */
    public byte[] getType() {
        return type.clone();
    }

    public String getName() {
        return name;
    }
}
