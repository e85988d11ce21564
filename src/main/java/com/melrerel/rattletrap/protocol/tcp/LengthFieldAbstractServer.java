/*
 * Runs a Netty TCP server on its own named thread for binary messages, each carried as a length
 * prefix followed by a body. Inbound bytes are split into frames by the prefix, the prefix is
 * stripped, and the body is handed to a ByteTcpServerHandler as a byte array. Outbound bodies get
 * a big-endian prefix of the same width. The start result is reported to RattletrapInitHelper.
 * Unlike the JSON server, failures are only recorded and logged; no alarm is raised.
 */
package com.melrerel.rattletrap.protocol.tcp;

import com.sun.istack.NotNull;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.protocol.AbstractServer;
import com.melrerel.rattletrap.protocol.tcp.handler.ByteTcpServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * 这个类的主要职责是处理基于长度字段的TCP协议。 它使用Netty框架。
 * 数据包的开始由数据包的长度表示。
 *
 */
@Profile(value = {"!test"})
@Data
@EqualsAndHashCode(callSuper = true)
public class LengthFieldAbstractServer extends AbstractServer {
    private static final Logger log = LoggerFactory.getLogger(LengthFieldAbstractServer.class);

    /**
     * 表示数据包头部的长度字段的长度。
     */
    @NotNull
    private byte lengthFieldLength;

    /**
     * 表示消息的最大长度。
     */
    @NotNull
    private Integer maxFrameLength;

    // Resolved from the Spring context at construction; requireNonNull makes construction fail if
    // the bean is missing.
    private RattletrapInitHelper rattletrapInitHelper =
            Objects.requireNonNull(SpringContextUtil.getBean(RattletrapInitHelper.class));

    /**
     * 重写了线程的运行方法。
     * It initializes the name of the thread and starts the initialization process.
     */
    @Override
    public void run() {
        try {
            this.setName(ip + "-" + port + "-TCP-SERVER");
            this.init(new InetSocketAddress(ip, port));
        } catch (Exception e) {
            // Exceptions escaping init, such as an invalid port, are only logged here: no init
            // result is recorded and no alarm is raised.
            LoggerUtil.logError("run", e);
        }
    }

    /**
     * 私有方法，用于初始化服务器。
     * 这个方法设置了服务器的各种参数，比如如何处理连接、如何编解码消息等。
     *
     * @param socketAddress the socket address to bind
     */
    private void init(InetSocketAddress socketAddress) {
        // One accept thread and three worker threads shared by all connections; both are inherited
        // fields closed in the finally block below.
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
                        // Example with lengthFieldLength 2: the bytes 00 05 h e l l o give a
                        // length of 5, counting the body only since the adjustment is 0. The frame
                        // is 5 + 2 = 7 bytes, which must not exceed maxFrameLength. The 2 prefix
                        // bytes are stripped, so "hello" is passed on. With failFast true, an
                        // oversized frame fails as soon as its length is read, without waiting for
                        // its body.
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(
                                maxFrameLength, 0, lengthFieldLength, 0, lengthFieldLength, true));
                        // Copies each stripped frame into a byte[] for the handler.
                        pipeline.addLast(new ByteArrayDecoder());
                        // Mirrors the decoder on output: the prefix holds the body length only
                        // (false excludes the prefix itself), written big-endian in
                        // lengthFieldLength bytes. This prepender accepts only widths of 1, 2, 3,
                        // 4 or 8.
                        pipeline.addLast(new LengthFieldPrepender(
                                ByteOrder.BIG_ENDIAN, lengthFieldLength, 0, false));
                        // Added last, so it receives the byte[] produced by the decoders above.
                        pipeline.addLast(new ByteTcpServerHandler(configList));
                    }
                })
                .localAddress(socketAddress)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true);
        try {
            ChannelFuture f = bootstrap.bind(socketAddress).sync();
            // Reached only after sync() confirms the bind; a bind failure goes to the catch block
            // instead.
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + port, ResultEnum.SUCCESS);
            log.info("[TCP_SERVER][START]: lengthField IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            f.addListener(future -> {
                if (future.isSuccess()) {
                    log.info("tcp server listener [{}:{}]success", ip, port);
                } else {
                    log.info("tcp server listener [{}:{}] fail", ip, port);
                }
            });
            channel = f.channel();
            // Blocks this thread until the server channel closes; the finally block then runs.
            channel.closeFuture().sync();
        } catch (Exception e) {
            // Records the failure under the same key as success, "TCP_SERVER_" plus the port, with
            // the exception message.
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + port, ResultEnum.ERROR.getCode(), e.getMessage());
            LoggerUtil.logError("TCP_SERVER START", e);
        } finally {
            // Releases the event loop threads after both a normal close and a failed bind.
            bossGroup.shutdownGracefully();
            workGroup.shutdownGracefully();
        }
    }

}
