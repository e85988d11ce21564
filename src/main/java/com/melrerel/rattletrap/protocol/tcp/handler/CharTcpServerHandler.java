/*
 * Netty TCP handler for messages already decoded to Strings. It logs the sender, then turns the
 * text into a char array and offers that array to the device-status listener once per configured
 * device. When a device's status comes back non-null, the connection context is stored under that
 * device's name for later use. Failures while handling a message are logged and swallowed, and
 * pipeline exceptions close the connection.
 */
package com.melrerel.rattletrap.protocol.tcp.handler;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.ChannelHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ：服务端自定义handler
 */
public class CharTcpServerHandler extends SimpleChannelInboundHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(CharTcpServerHandler.class);

    /**
     * Configurations that every message is matched against, tried in list order.
     */
    private List<DeviceConfig> configList;

    public CharTcpServerHandler(List<DeviceConfig> configList) {
        this.configList = configList;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        updateChannel(ctx, configList, log);
    }

    /**
     * Debug-logs the remote host and port when the connection becomes active; the cast assumes an
     * InetSocketAddress remote address.
     */
    static void updateChannel(ChannelHandlerContext ctx, List<DeviceConfig> configList, final Logger log) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        String ip = inetSocketAddress.getHostString();
        Integer port = inetSocketAddress.getPort();
        log.debug("[REMOTE_TCP_CLIENT][CHANNEL][ACTIVE]: IP={} PORT={}", ip, port);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        String ip = inetSocketAddress.getHostString();
        Integer port = inetSocketAddress.getPort();
        // The sender is logged here rather than inside doMsg, so doMsg itself does no logging of
        // the message.
        log.debug("[MSG]: IP={} PORT={} {}", ip, port, msg);
        doMsg(ctx, msg, log, configList);
    }

    /**
     * Unlike the byte handler's doMsg, the listener receives a char[] copy of the text, not the
     * String itself.
     */
    static void doMsg(ChannelHandlerContext ctx, String msg, final Logger log, List<DeviceConfig> configList) {
        try {
            char[] chars = msg.toCharArray();
            for (DeviceConfig config : configList) {
                // The listener bean is fetched by name from the Spring context on each iteration.
                DeviceStatusReqListener deviceStatusReqListener = (DeviceStatusReqListener) SpringContextUtil.getBean("deviceStatusReqListener");
                JSONObject status = deviceStatusReqListener.doDeviceStatus(config, chars);
                // Non-null status means the config claimed the message, so that device name is
                // bound to this connection's context.
                if (null != status) {
                    ChannelHelper.tcpMap.put(config.getDeviceName(), ctx);
                }
            }
        } catch (Exception e) {
            // An exception from one config stops the loop, so the remaining configs are skipped
            // for this message.
            LoggerUtil.logError("channelRead0", e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        InetSocketAddress inetSocketAddress = null;
        try {
            inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            String ip = inetSocketAddress.getHostString();
        } catch (Exception e) {
            LoggerUtil.logError("exceptionCaught", cause);
        } finally {
            // Always reached, so the cause is logged and the connection closed even if reading the
            // remote address fails.
            LoggerUtil.logError("exceptionCaught", cause);
            ctx.close();
        }
    }
}
