package com.melrerel.rattletrap.protocol;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * UDP通道及设备的发送地址, 用于回复设备
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChannelVo {

    /**
     * One shared UDP channel. The sender address selects the device.
     */
    private Channel channel;

    private InetSocketAddress sender;
}
