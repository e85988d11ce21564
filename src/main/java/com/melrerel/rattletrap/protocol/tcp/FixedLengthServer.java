/*
 * Runs a TCP server that cuts each client's byte stream into frames of exactly fixedLength bytes.
 * Each frame goes to ByteTcpServerHandler as a byte array, along with the inherited config list.
 * run names the server from ip and port and calls init. init binds, records the start result,
 * clears the port's RA0003 alarm, and then blocks until the listening channel closes. A bind
 * failure records an error and raises that alarm instead. The event loop groups are shut down in
 * every case.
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
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.FixedLengthFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import java.net.InetSocketAddress;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * @Explain 固定长度Server
 * @packageName com.melrerel.rattletrap.protocol.tcp
 */
@Profile("!test")
public class FixedLengthServer extends AbstractServer {
    private static final Logger log = LoggerFactory.getLogger(FixedLengthServer.class);

    /**
     * 固定帧长度
     */
    private int fixedLength;

    /**
     * netty初始化tcp服务信息
     */
    private RattletrapInitHelper rattletrapInitHelper = Objects.requireNonNull(SpringContextUtil.getBean(RattletrapInitHelper.class));

    public void run() {
        try {
            // For port 9000 the name ends in -9000-TCP-SERVER. Any exception that escapes init is
            // only logged.
            this.setName(this.ip + "-" + this.port + "-TCP" + "-SERVER");
            init(new InetSocketAddress(this.ip, this.port));
        } catch (final Exception ex) {
            LoggerUtil.logError("run", ex);
        }
    }

    private void init(final InetSocketAddress socketAddress) {
        // One boss thread accepts connections and three worker threads handle all client I/O. Both
        // groups are rebuilt on each init because the finally block shuts them down.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workGroup = new NioEventLoopGroup(3);
        final ServerBootstrap b = new ServerBootstrap().group(this.bossGroup, this.workGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
            // Runs once for each accepted connection, so every client gets its own decoder and
            // handler instances.
            protected void initChannel(final SocketChannel ch) {
                FixedLengthServer.log.info("client socketChannel hashcode=" + ch.hashCode());
                final ChannelPipeline pipeline = ch.pipeline();
                // With fixedLength 4, ten received bytes give two 4-byte frames, and the last 2
                // bytes wait for more data. A fixedLength of zero or less makes the decoder
                // constructor throw when a client connects.
                pipeline.addLast(new ChannelHandler[]{new FixedLengthFrameDecoder(FixedLengthServer.this.fixedLength)});
                pipeline.addLast(new ChannelHandler[]{new ByteArrayDecoder()});
                pipeline.addLast(new ChannelHandler[]{new ByteTcpServerHandler(FixedLengthServer.this.configList)});
            }
        }).localAddress(socketAddress).option(ChannelOption.SO_BACKLOG, Integer.valueOf(1024)).childOption(ChannelOption.TCP_NODELAY, true).childOption(ChannelOption.SO_KEEPALIVE, true);
        try {
            // sync waits for the bind and rethrows any failure, so the success steps below run
            // only once the port is bound.
            final ChannelFuture future = b.bind(socketAddress).sync();
            // The helper was fetched from the Spring context when this object was built, so
            // construction would already have failed if the bean were missing.
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + this.port, ResultEnum.SUCCESS);
            // The port's RA0003 alarm is cleared only after a successful bind.
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).removeSpecialHeaderAlarm("port:" + this.port, PlatformAlarmEnum.RA0003.getCode());
            FixedLengthServer.log.info("[TCP_SERVER][START]: fixedLength IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            // The future has already completed, so this listener fires at once and just logs the
            // outcome.
            future.addListener((ChannelFutureListener) future1 -> {
                if (future1.isSuccess()) {
                    FixedLengthServer.log.info("tcp server listener [{}:{}]success", this.ip, this.port);
                } else {
                    FixedLengthServer.log.info("tcp server listener [{}:{}] fail", this.ip, this.port);
                }
            });
            // Waiting on the close future keeps this thread inside init until the server channel
            // is closed elsewhere.
            this.channel = future.channel();
            this.channel.closeFuture().sync();
        } catch (Exception ex) {
            // On failure the start result is recorded as an error with the exception message, and
            // an RA0003 alarm naming the port is raised.
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + this.port, ResultEnum.ERROR.getCode(), ex.getMessage());
            String msg = String.format("port=%s exception=%s",this.port,ex.getMessage());
            Objects.requireNonNull(SpringContextUtil.getBean(TuskServiceAlarmHelper.class)).putOtherTuskServiceAlarm(msg,PlatformAlarmEnum.RA0003.getCode());
            LoggerUtil.logError("TCP_SERVER START", ex);
        } finally {
            // This is reached after either a failed bind or a closed channel, so the threads of
            // both groups are released in both cases.
            this.bossGroup.shutdownGracefully();
            this.workGroup.shutdownGracefully();
        }
    }

    /**
     * Two servers are equal only when the inherited fields, fixedLength and the init helper all
     * match. canEqual keeps the check symmetric with subclasses.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FixedLengthServer)) return false;
        final FixedLengthServer other = (FixedLengthServer) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        if (this.getFixedLength() != other.getFixedLength()) return false;
        final Object this$rattletrapInitHelper = this.getRattletrapInitHelper();
        final Object other$rattletrapInitHelper = other.getRattletrapInitHelper();
        if (this$rattletrapInitHelper == null ? other$rattletrapInitHelper != null : !this$rattletrapInitHelper.equals(other$rattletrapInitHelper))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof FixedLengthServer;
    }

    /**
     * This stays consistent with equals. It takes the inherited hash, multiplies by 59 and adds
     * fixedLength, then multiplies by 59 again and adds the helper's hash, or 43 if the helper is
     * null.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        result = result * PRIME + this.getFixedLength();
        final Object $rattletrapInitHelper = this.getRattletrapInitHelper();
        result = result * PRIME + ($rattletrapInitHelper == null ? 43 : $rattletrapInitHelper.hashCode());
        return result;
    }

    public int getFixedLength() {
        return this.fixedLength;
    }

    public RattletrapInitHelper getRattletrapInitHelper() {
        return this.rattletrapInitHelper;
    }

    public void setFixedLength(final int fixedLength) {
        this.fixedLength = fixedLength;
    }

    /**
     * Replaces the helper fetched at construction, so later starts record their results through
     * the new one.
     */
    public void setRattletrapInitHelper(final RattletrapInitHelper rattletrapInitHelper) {
        this.rattletrapInitHelper = rattletrapInitHelper;
    }

    @Override
    public String toString() {
        return "FixedLengthServer(fixedLength=" + this.getFixedLength() + ", rattletrapInitHelper=" + this.getRattletrapInitHelper() + ")";
    }
}
