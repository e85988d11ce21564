/*
 * Starts a UDP server bound to the inherited ip and port. Received datagrams go to
 * StringUdpServerHandler with the inherited configList. On a successful bind, the server reports
 * success to the init helper and clears the port's RA0001 platform alarm. It then blocks until the
 * channel closes. A failed bind reports an error and raises that alarm instead. The event loop
 * group is shut down on both paths.
 */
package com.melrerel.rattletrap.protocol.udp;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.protocol.AbstractServer;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * @Description: UDP JSON 采集服务端
 */
@Profile("!test")
@Data
@EqualsAndHashCode(callSuper = true)
public class JsonUdpServer extends AbstractServer {

    private static final Logger log = LoggerFactory.getLogger(JsonUdpServer.class);

    /**
     * Resolved from the Spring context when the object is built; requireNonNull makes construction
     * fail at once if the bean is absent.
     */
    private RattletrapInitHelper rattletrapInitHelper = Objects.requireNonNull(SpringContextUtil.getBean(RattletrapInitHelper.class));

    @Override
    public void run() {
        // Blocks the calling thread for the server's lifetime, because start waits on the
        // channel's close future.
        start(new InetSocketAddress(ip, port));
    }

    private void start(InetSocketAddress socketAddress) {
        // Four event-loop threads share the name prefix netty-deviceInfo-boss; there is no
        // separate worker group for UDP.
        bossGroup = new NioEventLoopGroup(4, new DefaultThreadFactory("netty-deviceInfo-boss"));
        // Broadcast is enabled, and the send and receive socket buffers are each set to 1024 *
        // 1024 = 1,048,576 bytes.
        Bootstrap bootstrap = new Bootstrap()
                .group(bossGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, Boolean.TRUE)
                .option(ChannelOption.SO_RCVBUF, 1024 * 1024)
                .option(ChannelOption.SO_SNDBUF, 1024 * 1024)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        ChannelPipeline pipeline = channel.pipeline();
                        // Added first, so it receives raw DatagramPacket objects and decodes their
                        // UTF-8 content itself.
                        pipeline.addLast(new StringUdpServerHandler(configList));
                        pipeline.addLast(new StringDecoder(CharsetUtil.UTF_8));
                        pipeline.addLast(new StringEncoder(CharsetUtil.UTF_8));
                    }
                });
        try {
            // sync rethrows a bind failure, such as a port already in use, and control then goes
            // to the catch block.
            ChannelFuture future = bootstrap.bind(socketAddress).sync();
            channel = future.channel();
            // 上传UDP服务启动信息
            rattletrapInitHelper.syncInitResInfo("UDP_SERVER_" + port, ResultEnum.SUCCESS);
            // The alarm is matched by the text "port=" followed by the port number, the same text
            // the catch block puts in the message it raises.
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).removeSpecialHeaderAlarm("port=" + port, PlatformAlarmEnum.RA0001.getCode());
            log.info("[UDP_SERVER][START]: json IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            // Waits here until the channel is closed, which keeps the finally block from shutting
            // the group down early.
            channel.closeFuture().await();
        } catch (Exception e) {
            // The init result is reported under the key UDP_SERVER_ plus the port, with the
            // exception message, before the alarm is raised.
            rattletrapInitHelper.syncInitResInfo("UDP_SERVER_" + port, ResultEnum.ERROR.getCode(), e.getMessage());
            String msg = String.format("port=%s exception=%s", port, e.getMessage());
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0001.getCode());
            LoggerUtil.logError("UDP_SERVER START", e);
        } finally {
            // Runs after a normal close or a failed start, releasing the event-loop threads in
            // both cases.
            bossGroup.shutdownGracefully();
        }
    }

}
