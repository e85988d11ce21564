/*
 * Computes the Modbus CRC-16 (reflected polynomial 0xA001, start value 0xFFFF) over the first
 * length bytes of an array.
 */
package com.melrerel.rattletrap.protocol.modbus;

/**
 * Modbus协议的循环冗余校验 CRC16，最终生成2个字节的校验码
 */
public final class Crc16ModbusUtil {

    /**
     * length must not exceed data.length, or indexing throws; length 0 returns 0xFFFF unchanged.
     */
    public static int crc(byte[] data,int length) {
        int result =0xFFFF;
        for (int i = 0; i < length; i++) {
            result ^= (data[i] & 0xff);
            for (int j = 0; j < 8; j++) {
                if ((result & 0x0001) != 0) {
                    result = (result >> 1) ^ 0xA001;
                } else {
                    result >>= 1;
                }
            }
        }
        // 把最终结果中，高低两个字节位交换，再返回
        result = ((result & 0xFF) << 8) | ((result >> 8) & 0xFF);
        // The swap puts the CRC's low byte in the high position, so writing the int high byte
        // first gives Modbus order.
        return result & 0xFFFF;
    }
}
