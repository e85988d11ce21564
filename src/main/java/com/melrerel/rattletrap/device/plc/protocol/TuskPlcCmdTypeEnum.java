/*
 * Command kinds whose type strings the helper sets on each command before sending it.
 */
package com.melrerel.rattletrap.device.plc.protocol;

public enum TuskPlcCmdTypeEnum {
    HANDSHAKE("handshake"), READ("readSync"), WRITE("writeSync");
    private String type;

    public String getType() {
        return type;
    }

    TuskPlcCmdTypeEnum(final String type) {
        this.type = type;
    }

    TuskPlcCmdTypeEnum() {}

}
