/*
 * Lists the Modbus function codes used here, each holding its one-byte protocol code.
 */
package com.melrerel.rattletrap.protocol.modbus;

public enum ModbusFunctionEnum {

    READ_HOLDING_REGISTERS((byte) 0x03),
    WRITE_SINGLE_REGISTER((byte) 0x06),
    WRITE_MULTIPLE_REGISTERS((byte) 0x10),
    ;
    byte code;

    public byte getCode() {
        return code;
    }

    ModbusFunctionEnum(final byte code) {
        this.code = code;
    }

    /**
     * No constant uses this no-argument constructor; a constant built with it would keep code 0.
     */
    ModbusFunctionEnum() {
    }
}
