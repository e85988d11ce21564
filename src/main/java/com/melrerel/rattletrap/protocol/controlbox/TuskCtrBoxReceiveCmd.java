/*
 * Data holder for a forwarded-receive message from a control box, with Lombok generating accessors
 * and constructors; msg_type is fixed from DeviceMsgTypeEnum.FORWARD_RECV.
 */
package com.melrerel.rattletrap.protocol.controlbox;

import com.melrerel.common.device.enums.DeviceMsgTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TuskCtrBoxReceiveCmd {
    /**
     * Final and initialized inline, so Lombok generates no setter and the all-args constructor
     * leaves it out.
     */
    private final String msg_type = DeviceMsgTypeEnum.FORWARD_RECV.getDevice();
    /** 接收到数据的控制柜号 */
    private Integer source_id;
    /** 数据序列码 */
    private Integer seq;
    private Integer recv_len;
    /** Base64 */
    private String data;

    /**
     * Replaces the Lombok-generated toString with a space-separated listing of the fields.
     */
    @Override
    public String toString() {
        return "msg_type='" + msg_type
                + " source_id=" + source_id
                + " seq='" + seq
                + " recv_len='" + recv_len
                + " data=" + data;
    }

}
