package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

/**
 * A filter's boolean result controls the chain: returning false stops later filters from seeing
 * the message.
 */
public interface AcceptDeviceInfoFilter {
    /**
     * 接收设备信息过滤器
     * @param ctx
     * @param jsonObject
     * @param sender
     * @return 处理状态
     */
    boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender);
}
