/*
 * Runs a Netty TCP server for text messages on its own named thread: run sets the name from ip and
 * port, then init binds the socket and blocks until the server channel closes. Each accepted
 * connection gets a pipeline that decodes incoming bytes to a String, passes it to a
 * StringTcpServerHandler built with configList, and encodes outgoing Strings. After a successful
 * bind, it reports success to RattletrapInitHelper and clears the RA0003 alarm for this port. On
 * any startup failure, it records an error and raises that alarm instead.
 */
package com.melrerel.rattletrap.protocol.tcp;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.protocol.AbstractServer;
import com.melrerel.rattletrap.protocol.tcp.handler.StringTcpServerHandler;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * TCP JSON server implementation
 *
 */
@Profile(value = {"!test"})
@Data
@EqualsAndHashCode(callSuper = true)
public class JsonServer extends AbstractServer {
    private static final Logger log = LoggerFactory.getLogger(JsonServer.class);

    // Looked up from the Spring context when the object is built; requireNonNull throws if the
    // bean is absent, so construction fails rather than deferring the error to run.
    private RattletrapInitHelper rattletrapInitHelper =
            Objects.requireNonNull(SpringContextUtil.getBean(RattletrapInitHelper.class));

    @Override
    public void run() {
        try {
            // For example, ip "host" and port 9000 give the thread name "host-9000-TCP-SERVER".
            this.setName(ip + "-" + port + "-TCP-SERVER");
            this.init(new InetSocketAddress(ip, port));
        } catch (Exception e) {
            // Only exceptions thrown outside init's own try block reach here, such as an invalid
            // port rejected by InetSocketAddress. They raise the same RA0003 alarm as a failed
            // bind.
            String msg = String.format("port=%s exception=%s", port, e.getMessage());
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).putOtherTuskServiceAlarm(
                    msg, PlatformAlarmEnum.RA0003.getCode());
            LoggerUtil.logError("run", e);
        }
    }


    private void init(InetSocketAddress socketAddress) {
        // One thread accepts connections; the three worker threads carry the I/O of all accepted
        // connections. Both groups are stored in inherited fields.
        bossGroup = new NioEventLoopGroup(1);
        workGroup = new NioEventLoopGroup(3);
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) {
                        log.info("client socketChannel hashcode=" + socketChannel.hashCode());
                        ChannelPipeline pipeline = socketChannel.pipeline();

                        //string decoder
                        pipeline.addLast(new StringDecoder());

                        // Each connection gets its own handler instance, all sharing the server's
                        // configList. StringDecoder does no framing and uses the platform default
                        // charset, so the handler sees whatever bytes one read delivered, as text.
                        pipeline.addLast(new StringTcpServerHandler(configList));

                        //string encoder
                        pipeline.addLast(new StringEncoder());

                    }
                }).localAddress(socketAddress)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true);
        try {
            // sync() blocks until the bind completes and rethrows a bind failure, such as a port
            // already in use, which jumps to the catch block before any success is reported.
            ChannelFuture f = bootstrap.bind(socketAddress).sync();
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + port, ResultEnum.SUCCESS);
            // Removes the alarm keyed "port:" plus the port (e.g. "port:9000") that an earlier
            // failed start may have raised.
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class))
                    .removeSpecialHeaderAlarm("port:" + port, PlatformAlarmEnum.RA0003.getCode());
            log.info("[TCP_SERVER][START]: json IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            // Because sync() already returned normally, the future is done and successful, so
            // Netty runs this listener immediately.
            f.addListener(future -> {
                if (future.isSuccess()) {
                    log.info("tcp server listener [{}:{}]success", ip, port);
                } else {
                    log.info("tcp server listener [{}:{}] fail", ip, port);
                }
            });
            channel = f.channel();
            // Holds this thread here for the server's whole lifetime; it returns only once the
            // server channel is closed, after which the finally block releases the event loops.
            channel.closeFuture().sync();
        } catch (Exception e) {
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + port, ResultEnum.ERROR.getCode(), e.getMessage());
            String msg = String.format("port=%s exception=%s", port, e.getMessage());
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).putOtherTuskServiceAlarm(
                    msg, PlatformAlarmEnum.RA0003.getCode());
            LoggerUtil.logError("TCP_SERVER START", e);
        } finally {
            // Runs after both a normal close and a failure, so the event loop threads are released
            // either way.
            bossGroup.shutdownGracefully();
            workGroup.shutdownGracefully();
        }
    }

}
