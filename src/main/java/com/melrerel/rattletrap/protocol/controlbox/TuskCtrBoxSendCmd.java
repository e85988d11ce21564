/*
 * Data holder for a forwarded-send message to a target control box, with Lombok generating
 * accessors and constructors; msg_type is fixed from DeviceMsgTypeEnum.FORWARD_SEND.
 */
package com.melrerel.rattletrap.protocol.controlbox;

import com.melrerel.common.device.enums.DeviceMsgTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TuskCtrBoxSendCmd {
    /**
     * Final and initialized inline, so Lombok generates no setter and the all-args constructor
     * takes only the other five fields.
     */
    private final String msg_type = DeviceMsgTypeEnum.FORWARD_SEND.getDevice();
    /** 数据传输目标控制柜 */
    private Integer target_id;
    /** 数据序列码 */
    private Long seq;
    private Integer send_len;
    /** Base64 */
    private String data;

    /** 要发送到的串口号 */
    private String uart_idx;

    /**
     * Replaces the Lombok-generated toString with a space-separated listing that includes the
     * serial port index.
     */
    @Override
    public String toString() {
        return "msg_type='" + msg_type
                + " target_id=" + target_id
                + " seq='" + seq
                + " send_len='" + send_len
                + " data='" + data
                + " uart_idx='" + uart_idx;
    }
}
