/*
 * Runs the UDP listener for device messages on its own thread, and is not created under the test
 * profile. run names the thread and calls start for all interfaces on port 6088. start records an
 * init resource entry, binds a Netty datagram channel whose pipeline feeds
 * NettyUdpServer4DeviceInfoHandler, marks the entry successful, then blocks until the channel
 * closes. A bind or wait failure raises platform alarm RA0001 and marks the entry failed, and the
 * event loop group is shut down either way.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 设备信息UDP服务器
 */
@Component
@Profile(value = {"!test"})
public class NettyUdpServer4DeviceInfo extends Thread {

    private static final Logger log = LoggerFactory.getLogger(NettyUdpServer4DeviceInfo.class);
    // The wildcard address binds every local IPv4 interface.
    private static final String HOST = "0.0.0.0";

    @Autowired
    private NettyUdpServer4DeviceInfoHandler nettyUdpServer4DeviceInfoHandler;
    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;
    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    // run does not return while the server is up, because start waits on the channel's close
    // future.
    @Override
    public void run() {
        // UDP用于接收设备状态信息
        setName("DEVICE-UDP-SERVER");
        start(new InetSocketAddress(HOST, 6088));

    }

    /**
     * UDP服务端启动
     */
    public void start(InetSocketAddress socketAddress) {
        // 初始化资源
        rattletrapInitHelper.addInitResInfo("UDP_SERVER_" + socketAddress.getPort());

        // Four loop threads are created, though the single datagram channel is registered to only
        // one of them.
        EventLoopGroup bossGroup = new NioEventLoopGroup(4, new DefaultThreadFactory("netty-deviceInfo-boss"));
        Bootstrap bootstrap = new Bootstrap()
                .group(bossGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .option(ChannelOption.SO_RCVBUF, 1048576)
                .option(ChannelOption.SO_SNDBUF, 1048576)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        ChannelPipeline pipeline = channel.pipeline();
                        // Inbound data flows from the pipeline head, so the handler gets the raw
                        // DatagramPacket before StringDecoder. Replies it writes through its own
                        // context start at its position and skip the encoder added after it.
                        pipeline.addLast(nettyUdpServer4DeviceInfoHandler);
                        pipeline.addLast(new StringDecoder(CharsetUtil.UTF_8));
                        pipeline.addLast(new StringEncoder(CharsetUtil.UTF_8));
                    }
                });

        try {
            // sync rethrows a bind failure, such as the port already being in use, which lands in
            // the catch.
            ChannelFuture channelFuture = bootstrap.bind(socketAddress).sync();
            Channel channel = channelFuture.channel();
            rattletrapInitHelper.syncInitResInfo("UDP_SERVER_" + socketAddress.getPort(), ResultEnum.SUCCESS);
            log.info("[UDP][START]: deviceInfo IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            channel.closeFuture().await();
        } catch (Exception e) {
            // The alarm text carries the fixed port 6088 regardless of the address passed in.
            String msg = String.format("port=%s exception=%s", 6088, e.getMessage());
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0001.getCode());
            rattletrapInitHelper.syncInitResInfo("UDP_SERVER_" + socketAddress.getPort(), ResultEnum.ERROR.getCode(), e.getMessage());
            LoggerUtil.logError("start", e);
        } finally {
            bossGroup.shutdownGracefully();
        }
    }

}
