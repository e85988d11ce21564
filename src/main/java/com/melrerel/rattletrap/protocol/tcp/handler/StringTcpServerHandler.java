/*
 * Netty TCP handler for String messages that reuses the byte handler's static helpers for
 * connection logging and per-device status handling. Exceptions print a stack trace and close the
 * connection.
 */
package com.melrerel.rattletrap.protocol.tcp.handler;

import com.melrerel.common.device.dto.DeviceConfig;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ：服务端自定义handler
 */
public class StringTcpServerHandler extends SimpleChannelInboundHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(StringTcpServerHandler.class);

    private List<DeviceConfig> configList;

    public StringTcpServerHandler(List<DeviceConfig> configList) {
        this.configList = configList;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {

        ByteTcpServerHandler.updateChannel(ctx, configList, log);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
        // The String is passed as the Object msg, so the listener receives the text itself rather
        // than a char array.
        ByteTcpServerHandler.doMsg(ctx, msg, log, configList);
    }

    /**
     * Left empty, which keeps the read-complete event from being passed on to later handlers.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }

    /**
     * 出现异常关闭连接
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
}
