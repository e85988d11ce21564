/*
 * Keeps one TCP connection to a PLC open through Netty, running as a thread that creates a
 * single-threaded event loop and then connects. On a successful connect it stores the channel,
 * records the handler context under the "ip:port" host key in PromiseHelper, and registers itself
 * with TuskPlcCmdHelper. A failed connect, or a channel going inactive, schedules another connect
 * one second later. Decoded inbound JSON responses go to PromiseHelper under the key
 * TuskPlcCmdHelper derives from the config. tuskPlcConfig must be set before the thread starts,
 * because run and every connect attempt read it.
 */
package com.melrerel.rattletrap.device.plc.protocol;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Component
@Profile("!test")
public class TuskPlcNettyTcpClient extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(TuskPlcNettyTcpClient.class);

    private JSONObject plcReadReqTemplate;

    private JSONObject plcReadRspTemplate;

    private JSONObject plcWriteReqTemplate;

    private JSONObject plcWriteRspTemplate;

    private TuskPlcConfig tuskPlcConfig;

    private EventLoopGroup group;

    private Bootstrap bootstrap;

    /**
     * Last successfully connected channel; doConnect returns early while it is still active.
     */
    private Channel channel;

    @Override
    public void run()
    {
        String threadName = "plc-" + tuskPlcConfig.getIp() + "-" + tuskPlcConfig.getPort() + "-boss";
        // Must exist before doConnect, because createBootstrap binds each bootstrap to this group;
        // its one thread handles connects, I/O and the scheduled retries.
        group = new NioEventLoopGroup(1, new DefaultThreadFactory(threadName));
        doConnect();
    }

    private void doConnect()
    {
        // Stops a scheduled reconnect from opening a second connection while the current one is
        // still active.
        if (channel != null && channel.isActive())
        {
            return;
        }
        // Each attempt builds a fresh bootstrap and handler, so the handler in the pipeline always
        // belongs to the current attempt.
        ChannelFuture future = createBootstrap(new InetSocketAddress(tuskPlcConfig.getIp(), tuskPlcConfig.getPort())).connect();
        future.addListener((ChannelFutureListener) futureListener ->
                           {
                               String host = tuskPlcConfig.getIp() + ":" + tuskPlcConfig.getPort();
                               if (futureListener.isSuccess())
                               {
                                   channel = futureListener.channel();
                                   // The context is found by handler class, and PromiseHelper
                                   // stores it under the host key so requests for this PLC can be
                                   // written through it.
                                   ChannelHandlerContext ctx = channel.pipeline().context(TuskPlcNettyTcpClientHandler.class);
                                   PromiseHelper.updateChannel(host, ctx);
                                   log.debug("[PROMISE][CHANNEL][UPDATE]: deviceName={} host={}", tuskPlcConfig.getDeviceName(), host);
                                   Objects.requireNonNull(SpringContextUtil.getBean(TuskPlcCmdHelper.class)).updateClient(host, this);
                                   // The device is marked connected only after the promise channel
                                   // and the client registration are updated.
                                   getTuskPlcConfig().updateConnectionStatus(true);
                               } else
                               {
                                   log.debug("[PLC][TCP_CLIENT][RECONNECT]: deviceName={} ip={} port={}", tuskPlcConfig.getDeviceName(), tuskPlcConfig.getIp(), tuskPlcConfig.getPort());
                                   // The retry runs on the failed channel's event loop from the
                                   // same group; attempts repeat every second with no limit on
                                   // their number.
                                   futureListener.channel().eventLoop().schedule(this::doConnect, 1, TimeUnit.SECONDS);
                               }
                           });
    }

    private Bootstrap createBootstrap(InetSocketAddress socketAddress)
    {
        TuskPlcNettyTcpClientHandler handler = new TuskPlcNettyTcpClientHandler(tuskPlcConfig, this);
        return new Bootstrap().group(group).channel(NioSocketChannel.class).remoteAddress(socketAddress).option(ChannelOption.SO_KEEPALIVE, true).handler(new ChannelInitializer<Channel>()
        {
            @Override
            protected void initChannel(Channel channel)
            {
                // IdleStateHandler fires a reader-idle event after 10 seconds without inbound
                // data, and TuskPlcIdleStateHandler receives it; inbound bytes then pass through
                // the decoder before reaching the handler.
                ChannelPipeline pipeline = channel.pipeline();
                //空闲检测
                pipeline.addLast(new IdleStateHandler(10, 0, 0));
                //空闲事件处理
                pipeline.addLast(new TuskPlcIdleStateHandler());

                //解码器
                pipeline.addLast(new TuskPlcMsgDecoder(tuskPlcConfig));
                pipeline.addLast(handler);
                //编码器
                pipeline.addLast(new TuskPlcMsgEncoder(tuskPlcConfig));
            }
        });
    }

    public void shutdown()
    {
        log.debug("[PLC][TCP_CLIENT][SHUT_DOWN]: deviceName={} ip={} port={}", tuskPlcConfig.getDeviceName(), tuskPlcConfig.getIp(), tuskPlcConfig.getPort());
        if (null != channel)
        {
            channel.close();
        }
        if (null != group)
        {
            group.shutdownGracefully();
        }
    }

    /**
     * Applies the same register values to every config in the list; a failure for one device is
     * logged and does not stop the others.
     */
    public static void updateDeviceStatus(List<DeviceConfig> deviceConfigs, int[] registers) throws Exception
    {
        DeviceStatusReqListener deviceStatusReqListener = (DeviceStatusReqListener) SpringContextUtil.getBean("deviceStatusReqListener");
        for (DeviceConfig deviceConfig : deviceConfigs)
        {
            try
            {
                deviceStatusReqListener.doDeviceStatus(deviceConfig, registers);
            } catch (Exception e)
            {
                String msg = String.format("doDeviceStatus deviceName=%s", deviceConfig.getDeviceName());
                LoggerUtil.logError(msg, e);
            }
        }
    }

    /**
     * Inbound handler created once per connect attempt; it completes pending promises with
     * responses and triggers a reconnect when the connection drops.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    public static class TuskPlcNettyTcpClientHandler extends SimpleChannelInboundHandler<JSONObject>
    {
        private TuskPlcConfig tuskPlcConfig;

        private TuskPlcNettyTcpClient tuskPlcTcpClient;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, JSONObject rspMsg)
        {
            try
            {
                // The promise key comes from the PLC config rather than from the message, so each
                // response completes whatever promise is stored under that key.
                String promiseKey = Objects.requireNonNull(SpringContextUtil.getBean(TuskPlcCmdHelper.class)).getPromiseKey(tuskPlcConfig);
                PromiseHelper.updatePromise(promiseKey, rspMsg);
            } catch (Exception e)
            {
                // Exceptions are logged and swallowed, so one bad response does not close the
                // connection.
                LoggerUtil.logError("channelRead0", e);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception
        {
            // The device is marked disconnected first, then a connect is scheduled one second
            // later; doConnect's active-channel check skips it if a live channel already exists.
            tuskPlcConfig.updateConnectionStatus(false);
            ctx.channel().eventLoop().schedule(() -> tuskPlcTcpClient.doConnect(), 1, TimeUnit.SECONDS);
        }
    }
}
