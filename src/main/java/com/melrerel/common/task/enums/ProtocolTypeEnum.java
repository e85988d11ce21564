/*
 * Lists protocol types by a lower-case type key with a Chinese description and a code flag; nine
 * of the thirteen carry code 1, while UNKNOWN, WEBSERVICE, AMQP and MQTT carry 0.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: 协议类型枚举
 */
public enum ProtocolTypeEnum {
    UNKNOWN("unknown", "未知类型", "", 0),
    FORWARD_PLC("forward_plc", "转发PLC设备协议", "", 1),
    /**
     * The type key of IO is udp_io, not io, so a look-up by type must use that string.
     */
    IO("udp_io", "IO设备协议", "", 1),
    HTTP("http", "http协议", "", 1),
    TCP("tcp", "tcp协议", "", 1),
    UDP("udp", "udp协议", "", 1),
    WEBSERVICE("webservice", "webservice协议", "", 0),
    MODBUS_TCP("modbus_tcp", "modbus_tcp协议", "", 1),
    SIEMENS_S7("siemens_s7", "西门子s7协议", "", 1),
    FINS_TCP("fins_tcp", "欧姆龙fins_tcp协议", "", 1),
    AMQP("amqp", "amqp协议", "", 0),
    MQTT("mqtt", "mqtt协议", "", 0),
    MODBUS_RTU("modbus_rtu", "modbus_rtu协议", "", 1),;

    private String type;//协议类型
    private String name;//协议描述
    private String remark;//备注
    private Integer code;//该协议是否为已开发的协议支持 1:支持 0:不支持

    /**
     * Arguments follow field order: type, description, remark, code.
     */
    ProtocolTypeEnum(String type, String name, String remark, Integer code) {
        this.type = type;
        this.name = name;
        this.remark = remark;
        this.code = code;
    }

    ProtocolTypeEnum() {
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getCode() {
        return code;
    }
}
