package com.melrerel.rattletrap.protocol.http;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * HTTP服务: 接收SLAM地图文件上传(multipart), 由HttpServerHandler处理
 */
@Component
@Profile("!test")
public class HttpServer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(HttpServer.class);

    private static final String HOST = "0.0.0.0";

    @Value("${rattletrap.http-server.port:6653}")
    private int port;

    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;
    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Override
    public void run() {
        setName("HTTP-SERVER");
        start(new InetSocketAddress(HOST, port));
    }

    private void start(InetSocketAddress socketAddress) {
        rattletrapInitHelper.addInitResInfo("TCP_SERVER_" + socketAddress.getPort());
        NioEventLoopGroup boss = new NioEventLoopGroup(1, new DefaultThreadFactory("netty-http-server-boss"));
        NioEventLoopGroup work = new NioEventLoopGroup(2, new DefaultThreadFactory("netty-http-server-work"));
        try {
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(boss, work)
                    .option(ChannelOption.SO_BACKLOG, 1024)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ChannelPipeline pipeline = ch.pipeline();
                            pipeline.addLast("http-codec", new HttpServerCodec());
                            pipeline.addLast("aggregator", new HttpObjectAggregator(10 * 1024 * 1024));
                            pipeline.addLast("handler", new HttpServerHandler());
                        }
                    });
            Channel channel = bootstrap.bind(socketAddress).sync().channel();
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + socketAddress.getPort(), ResultEnum.SUCCESS);
            log.info("[HTTP][SERVER][START]: IP={} PORT={}", socketAddress.getAddress(), socketAddress.getPort());
            channel.closeFuture().await();
        } catch (Exception e) {
            String msg = String.format("port=%s exception=%s", socketAddress.getPort(), e.getMessage());
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0003.getCode());
            rattletrapInitHelper.syncInitResInfo("TCP_SERVER_" + socketAddress.getPort(), ResultEnum.ERROR.getCode(), e.getMessage());
            LoggerUtil.logError("start", e);
        } finally {
            boss.shutdownGracefully();
            work.shutdownGracefully();
        }
    }
}
