/*
 * Carries one PLC request: the target device's connection details, a memory address, how many
 * items to request and a value to write. Bean-validation groups pick which fields must be
 * non-null. Every group needs deviceName, deviceConfig, ip and port; read and write also need
 * address; only write needs value. cmdType and quantityOfCoils are never checked.
 */
package com.melrerel.rattletrap.device.plc;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode and toString. The no-args constructor keeps
 * quantityOfCoils at 1, while the all-args constructor sets every field as given, so it can be
 * null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TuskPlcCmd {

    // TCP连接配置相关
    @NotNull(
        message = "Please enter the name of device, for example: { 'deviceName':'lift' }",
        groups = { ReadValidator.class, WriteValidator.class, HandshakeValidator.class })
    private String deviceName;

    @NotNull(
        message = "Please enter the name of deviceConfig, for example: { 'deviceConfig':'Mc1eMsgTemplate.json' }",
        groups = { ReadValidator.class, WriteValidator.class, HandshakeValidator.class })
    private String deviceConfig;

    @NotNull(
        message = "Please enter the ip of device, for example: { 'ip':'10.225.30.50' }",
        groups = { ReadValidator.class, WriteValidator.class, HandshakeValidator.class })
    private String ip;

    @NotNull(
        message = "Please enter the port of device, for example: { 'port':9600 }",
        groups = { ReadValidator.class, WriteValidator.class, HandshakeValidator.class })
    private Integer port;

    // cmd的类型
    private String cmdType;

    // 设备的内存地址, 例如 D100
    @NotNull(
        message = "Please enter the device's memory address, for example: { 'address':'D100' }",
        groups = { ReadValidator.class, WriteValidator.class })
    private String address;

    // 本次请求设备的数据数量
    private Integer quantityOfCoils = 1;

    // 向设备写入的值
    @NotNull(
        message = "Please enter the value of the device's memory address, for example: { 'value':1 }",
        groups = { WriteValidator.class })
    private Integer value;

    /**
     * Marker interfaces used only as validation group keys; they declare no members.
     */
    public interface ReadValidator {

    }

    public interface WriteValidator {

    }

    public interface HandshakeValidator {

    }

}
