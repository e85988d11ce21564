/*
 * Request body shared by the OMRON endpoints; validation groups decide which fields must be
 * non-null for each call. deviceName is required by all four groups, clientNode by connect and
 * handshake, ip and port only by connect, address by write and read, and value only by write.
 */
package com.melrerel.rattletrap.protocol.omron.controller;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OmRonCmd {

    @NotNull(message = "Please enter the name of device, for example: { 'deviceName':'conveyor' }",
            groups = {ConnectValidator.class, HandshakeValidator.class, WriteValidator.class, ReadValidator.class})
    private String deviceName;

    @NotNull(message = "Please enter the client node of device, for example: { 'clientNode':'0xE3' }",
            groups = {ConnectValidator.class, HandshakeValidator.class})
    private String clientNode;

    @NotNull(message = "Please enter the ip of device, for example: { 'ip':'10.225.30.50' }",
            groups = ConnectValidator.class)
    private String ip;

    @NotNull(message = "Please enter the port of device, for example: { 'port':9600 }",
            groups = ConnectValidator.class)
    private Integer port;

    @NotNull(message = "Please enter the device's memory address, for example: { 'address':'D100' }",
            groups = {WriteValidator.class, ReadValidator.class})
    private String address;

    @NotNull(message = "Please enter the value of the device's memory address, for example: { 'value':1 }",
            groups = WriteValidator.class)
    private Integer value;

    /**
     * Belongs to no validation group and falls back to 1 when the request omits it.
     */
    private Integer quantityOfCoils = 1;

    // Java Bean的校验组别
    public interface ConnectValidator {}
    public interface HandshakeValidator {}
    public interface WriteValidator {}
    public interface ReadValidator {}

}
