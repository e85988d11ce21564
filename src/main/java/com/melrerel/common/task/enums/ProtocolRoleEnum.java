package com.melrerel.common.task.enums;

/**
 * 协议角色枚举
 */
public enum ProtocolRoleEnum {
    SERVER("server", "服务端"),
    CLIENT("client", "客户端");

    private String type;
    private String name;

    ProtocolRoleEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the label field, not Enum.name(), which yields SERVER or CLIENT.
     */
    public String getName() {
        return name;
    }
}
