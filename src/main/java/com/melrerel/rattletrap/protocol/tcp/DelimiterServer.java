/*
 * Runs a TCP server that splits each client's byte stream at a configured delimiter. Each frame
 * goes to ByteTcpServerHandler as a byte array, along with the inherited config list. run names
 * the server by ip:port and calls init. init clears the port's alarm, binds, records the start
 * result with RattletrapInitHelper, and then blocks the calling thread until the listening channel
 * closes. A bind failure records an error result and raises the RA0003 alarm for the port. In
 * every case both event loop groups are shut down at the end.
 */
package com.melrerel.rattletrap.protocol.tcp;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.protocol.AbstractServer;
import com.melrerel.rattletrap.protocol.tcp.handler.ByteTcpServerHandler;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import java.net.InetSocketAddress;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * @Explain 自定义分隔符Server
 * @packageName com.melrerel.rattletrap.protocol.tcp
 */

@Profile("!test")
public class DelimiterServer extends AbstractServer {
    private static final Logger log = LoggerFactory.getLogger(DelimiterServer.class);

    /**
     * 自定义分隔符
     */
    private String delimiter;

    /**
     * 最大接受长度
     */
    private Integer maxFrameLength;

    @Override
    public void run() {
        // Any exception that escapes init is only logged. Because init blocks until the channel
        // closes, run returns only after this server has stopped or failed.
        try {
            this.setName(this.ip + ":" + this.port);
            init(new InetSocketAddress(this.ip, this.port));
        } catch (Exception e) {
            LoggerUtil.logError("run", e);
        }
    }


    /**
     * 初始化 server
     *
     * @param socketAddress 监听地址
     */
    private void init(InetSocketAddress socketAddress) {
        // The RA0003 alarm for this port is cleared before the bind is tried. If the
        // TuskServiceAlarmHelper bean is missing, requireNonNull throws before any group exists,
        // and run logs the error.
        Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).removeSpecialHeaderAlarm("port:" + this.port, PlatformAlarmEnum.RA0003.getCode());
        // One boss thread accepts connections and three worker threads handle I/O for all clients.
        // New groups are made on every init because the finally block shuts them down.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workGroup = new NioEventLoopGroup(3);
        // 启动辅助类
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(this.bossGroup, this.workGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(
                        new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel socketChannel) {
                                // initChannel runs once for each accepted connection, so every
                                // client gets its own decoder chain and handler.
                                log.info("client socketChannel hashcode=" + socketChannel.hashCode());
                                ChannelPipeline pipeline = socketChannel.pipeline();

                                // 添加自定义分隔符解码器
                                ByteBuf byteBuf = Unpooled.copiedBuffer(delimiter.getBytes());
                                // Frames are cut at the delimiter's bytes, taken with the default
                                // charset, and the delimiter is stripped: with delimiter #, the
                                // input AB#CD# gives the frames AB and CD. Data longer than
                                // maxFrameLength with no delimiter is rejected. A null delimiter
                                // or maxFrameLength fails here when a client connects.
                                pipeline.addLast(new DelimiterBasedFrameDecoder(maxFrameLength, byteBuf));
                                // 添加ByteBuf到byte[]解码器
                                pipeline.addLast(new ByteArrayDecoder());

                                // 添加客户端的处理器
                                pipeline.addLast(new ByteTcpServerHandler(configList));
                            }
                        })
                .localAddress(socketAddress).option(ChannelOption.SO_BACKLOG, 1024)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true);

        try {
            // sync waits for the bind to finish and rethrows any failure, so a port in use or a
            // bad address goes straight to the catch block.
            ChannelFuture future = bootstrap.bind(socketAddress).sync();
            RattletrapInitHelper rattletrapInitHelper = SpringContextUtil.getBean(RattletrapInitHelper.class);
            // If the helper bean is absent, the successful start is simply not recorded.
            if (null != rattletrapInitHelper) {
                rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + this.port, ResultEnum.SUCCESS);
            }
            log.info("[TCP_SERVER][START]: delimiter IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            // 绑定监听，记录绑定结果
            future.addListener((ChannelFutureListener) future1 -> {
                if (future1.isSuccess()) {
                    log.info("tcp server listener [{}:{}]success", this.ip, this.port);
                } else {
                    log.info("tcp server listener [{}:{}] fail", this.ip, this.port);
                }
            });
            // The server channel is kept in the inherited field. Waiting on its close future holds
            // this thread until that channel is closed.
            channel = future.channel();
            channel.closeFuture().sync();
        } catch (Exception e) {
            // On failure the start result is recorded as an error with the exception message. An
            // RA0003 alarm naming the port and the message is also raised.
            RattletrapInitHelper rattletrapInitHelper = SpringContextUtil.getBean(RattletrapInitHelper.class);
            if (null != rattletrapInitHelper) {
                rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + this.port, ResultEnum.ERROR.getCode(), e.getMessage());
            }
            String msg = String.format("port=%s exception=%s",this.port,e.getMessage());
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).putOtherTuskServiceAlarm(msg,PlatformAlarmEnum.RA0003.getCode());
            LoggerUtil.logError("TCP_SERVER START", e);
        } finally {
            // This runs after either a failed bind or a closed channel, and releases the threads
            // of both groups.
            this.bossGroup.shutdownGracefully();
            this.workGroup.shutdownGracefully();
        }

    }

    /**
     * Two servers are equal only when the inherited fields match and maxFrameLength and delimiter
     * are each equal or both null. canEqual keeps the check symmetric with subclasses.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DelimiterServer)) return false;
        final DelimiterServer other = (DelimiterServer) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$maxFrameLength = this.getMaxFrameLength();
        final Object other$maxFrameLength = other.getMaxFrameLength();
        if (this$maxFrameLength == null ? other$maxFrameLength != null : !this$maxFrameLength.equals(other$maxFrameLength))
            return false;
        final Object this$delimiter = this.getDelimiter();
        final Object other$delimiter = other.getDelimiter();
        if (this$delimiter == null ? other$delimiter != null : !this$delimiter.equals(other$delimiter)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DelimiterServer;
    }

    /**
     * This stays consistent with equals. It starts from the inherited hash, then for each field
     * multiplies by 59 and adds the field's hash, or 43 when the field is null.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $maxFrameLength = this.getMaxFrameLength();
        result = result * PRIME + ($maxFrameLength == null ? 43 : $maxFrameLength.hashCode());
        final Object $delimiter = this.getDelimiter();
        result = result * PRIME + ($delimiter == null ? 43 : $delimiter.hashCode());
        return result;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public Integer getMaxFrameLength() {
        return this.maxFrameLength;
    }

    public void setDelimiter(final String delimiter) {
        this.delimiter = delimiter;
    }

    public void setMaxFrameLength(final Integer maxFrameLength) {
        this.maxFrameLength = maxFrameLength;
    }

    /**
     * Shows only the delimiter and the frame limit, not the address or port.
     */
    public String toString() {
        return "DelimiterServer(delimiter=" + this.getDelimiter() + ", maxFrameLength=" + this.getMaxFrameLength() + ")";
    }
}
