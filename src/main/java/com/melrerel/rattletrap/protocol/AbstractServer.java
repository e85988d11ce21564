/*
 * Holds the Netty event loop groups, bound channel and address of one protocol server, together
 * with the device configs it serves, and releases them on close. Fields are public and also
 * reachable through the generated accessors, which ChannelHelper uses to add devices to a running
 * server.
 */
package com.melrerel.rattletrap.protocol;

import com.sun.istack.NotNull;
import com.melrerel.common.device.dto.DeviceConfig;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class AbstractServer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(AbstractServer.class);

    /**
     * 设备
     */
    public List<DeviceConfig> configList = new ArrayList<>();

    /**
     * boss线程
     */
    public EventLoopGroup bossGroup;

    /**
     * work线程
     */
    public EventLoopGroup workGroup;

    /**
     * channel
     */
    public Channel channel;

    /**
     * IP
     */
    @NotNull
    public String ip;

    /**
     * 端口
     */
    @NotNull
    public Integer port;

    /**
     * 关闭连接
     */
    public void close() {
        // Each resource is checked for null so close can run even when the server never started;
        // the channel is closed before its event loop groups are shut down.
        if (null != channel) {
            channel.close();
        }
        if (null != bossGroup) {
            // shutdownGracefully is asynchronous, so close returns and logs without waiting for
            // the threads to stop.
            bossGroup.shutdownGracefully();
        }
        if (null != workGroup) {
            workGroup.shutdownGracefully();
        }
        log.info("[SERVER][STOP]: IP={} PORT={}", ip, port);
    }
}
