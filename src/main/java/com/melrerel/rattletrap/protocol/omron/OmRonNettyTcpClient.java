/*
 * Keeps one TCP connection open to an OMRON device, described by omRonClient, and reconnects when
 * it fails or drops. run() creates a single-thread NIO event loop and calls doConnect. doConnect
 * builds a pipeline that decodes replies into OmRonMsg, passes them to the inner handler and
 * encodes outgoing messages. On success it registers itself with OmRonCmdHelper, stores the
 * handler's context in PromiseHelper, marks the client connected and starts a handshake off the
 * event loop. A failed attempt, and any later channelInactive, schedules doConnect again after one
 * second.
 */
package com.melrerel.rattletrap.protocol.omron;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.omron.enums.OmRonCmdTypeEnum;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * OmRon的TCP客户端
 *
 */
@Component
@Profile("!test")
@Slf4j
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OmRonNettyTcpClient extends Thread {

    /**
     * Source of device name, ip and port on every connect attempt; it must be set before the
     * thread starts, because run and doConnect dereference it.
     */
    private OmRonClient omRonClient;
    /**
     * Created in run with one thread; it carries the connection and both reconnect timers, and
     * shutdown stops it.
     */
    private EventLoopGroup group;
    private Bootstrap bootstrap;
    /**
     * Assigned only after a successful connect; doConnect checks whether it is active to avoid
     * opening a second connection.
     */
    private Channel channel;

    @Override
    public void run() {
        // 配置客户端NIO线程组
        group = new NioEventLoopGroup(1, new DefaultThreadFactory("netty-omRon-boss"));
        // group has to exist first, because createBootstrap hands it to the Bootstrap.
        doConnect();
    }

    /**
     * A new handler is built for each bootstrap, so every connect attempt gets one bound to this
     * client and to omRonClient.
     */
    private Bootstrap createBootstrap(InetSocketAddress socketAddress){
        OmRonNettyTcpClientHandler handler = new OmRonNettyTcpClientHandler(omRonClient, this);
        return new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .remoteAddress(socketAddress)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // 客户端发送的是OmRonMsg对象
                        // 客户端接收的是OmRonMsg对象
                        ChannelPipeline pipeline = channel.pipeline();
                        // The decoder sits before the handler, so inbound bytes reach channelRead0
                        // as OmRonMsg objects.
                        pipeline.addLast(new OmRonMsgDecoder(omRonClient));
                        pipeline.addLast(handler);
                        pipeline.addLast(new OmRonMsgEncoder(omRonClient));
                    }
                });
    }

    private void doConnect() {
        // Returns at once while a live connection exists, so overlapping reconnect triggers do not
        // stack up extra connections.
        if (channel != null && channel.isActive())
            return;

        // The bootstrap is rebuilt on every attempt and reads ip and port from omRonClient each
        // time.
        ChannelFuture future = createBootstrap(new InetSocketAddress(omRonClient.getIp(), omRonClient.getPort())).connect();

        // The listener runs on the event loop thread once the connect attempt completes, whether
        // it succeeded or failed.
        future.addListener((ChannelFuture connectFuture) -> {
            if (connectFuture.isSuccess()) {
                // 与服务端连接成功
                channel = connectFuture.channel();
                // 更新OmRonCmdHelper中该设备的客户端
                Objects.requireNonNull(SpringContextUtil.getBean(OmRonCmdHelper.class))
                        .updateClient(omRonClient.getDeviceName(), this);

                log.debug("[OM_RON][TCP_CLIENT][CONNECT][SUCCESS]: deviceName={} ip={} port={}",
                        omRonClient.getDeviceName(), omRonClient.getIp(), omRonClient.getPort());
                // 更新通道Promise
                ChannelHandlerContext ctx = channel.pipeline().context(OmRonNettyTcpClientHandler.class);
                // The context is found in the pipeline by handler class and stored under the
                // device name.
                PromiseHelper.updateChannel(omRonClient.getDeviceName(), ctx);
                // 更新连接状态
                omRonClient.updateConnectionStatus(true);
                // 启动握手线程
                CompletableFuture.runAsync(() -> {
                    // handshakeSync runs on a pool thread, not the event loop; blocking the single
                    // event loop thread there would keep channelRead0 from delivering the reply it
                    // waits for.
                    try {
                        Map<String, String> map = Objects.requireNonNull(SpringContextUtil.getBean(OmRonCmdHelper.class))
                                .handshakeSync(omRonClient, 10L);
                        String msg = String.format("[OM_RON][CONNECT][SUCCESS]: %s req=%s rsp=%s", omRonClient.toString(),
                                map.get("req"), map.get("rsp"));
                        log.debug(msg);
                    } catch (Exception e) {
                        String msg = String.format("[OM_RON][CONNECT][ERROR]: %s", omRonClient.toString());
                        // A failed handshake is only logged; the connection stays marked as
                        // connected.
                        LoggerUtil.logError(msg, e);
                    }
                });
            } else {
                // 没有连接成功，1s后重新连接
                log.debug("[OM_RON][TCP_CLIENT][RECONNECT]: deviceName={} ip={} port={}",
                        omRonClient.getDeviceName(), omRonClient.getIp(), omRonClient.getPort());
                // The retry is scheduled on the failed channel's event loop, the shared group, so
                // attempts repeat every second until one succeeds or the group is shut down.
                connectFuture.channel().eventLoop().schedule(this::doConnect, 1, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * The three parameters are used only for the log line; the channel is closed before the event
     * loop group is shut down.
     */
    public void shutdown(String deviceName, String ip, int port) {
        log.debug("[OM_RON][TCP_CLIENT][SHUT_DOWN]: deviceName={} ip={} port={}", deviceName, ip, port);
        if (this.channel != null)
            this.channel.close();

        if (this.group != null)
            this.group.shutdownGracefully();
    }

    /**
     * The same status array is passed to every config; an exception for one config is logged and
     * the loop carries on with the rest.
     */
    public void updateDeviceStatus(List<DeviceConfig> deviceConfigs, int[] status) {
        DeviceStatusReqListener deviceStatusReqListener = (DeviceStatusReqListener) SpringContextUtil
                .getBean("deviceStatusReqListener");

        for (DeviceConfig deviceConfig : deviceConfigs) {
            try {
                deviceStatusReqListener.doDeviceStatus(deviceConfig, status);
            } catch (Exception e) {
                String msg = String.format("doDeviceStatus deviceName=%s", deviceConfig.getDeviceName());
                LoggerUtil.logError(msg, e);
            }
        }
    }

    /**
     * Last inbound stage of the pipeline: it matches each decoded reply to its waiting promise and
     * triggers reconnection when the connection drops.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OmRonNettyTcpClientHandler extends SimpleChannelInboundHandler<OmRonMsg> {

        private OmRonClient omRonClient;
        private OmRonNettyTcpClient omRonNettyTcpClient;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, OmRonMsg msg) {
            try {
                int serviceId;

                // While a handshake is the pending command, the reply is keyed with service id -1
                // instead of an id parsed from the message.
                if (OmRonCmdTypeEnum.HAND_SHAKE.getName().equals(omRonClient.getCurrentRequestCmdType())) {
                    serviceId = -1;
                } else {
                    serviceId = Objects.requireNonNull(SpringContextUtil.getBean(OmRonCmdHelper.class)).getRspServiceId(msg);
                }

                // 维护Promise和消息的对应关系
                if (0 == serviceId) serviceId = Objects.requireNonNull(SpringContextUtil.getBean(OmRonCmdHelper.class)).getCurrentServiceId();
                // A parsed id of 0 has just been replaced with the helper's current service id;
                // the key built from the device name and this id selects which promise receives
                // msg.
                String promiseKey = Objects.requireNonNull(SpringContextUtil.getBean(OmRonCmdHelper.class)).getPromiseKey(omRonClient.getDeviceName(), serviceId);
                // 根据service_id获取对应的Promise，并把例如读写反馈的消息存进去
                PromiseHelper.updatePromise(promiseKey, msg);
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so one bad reply does not reach the rest of
                // the pipeline.
                LoggerUtil.logError("channelRead0", e);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // 设置掉线和未握手状态
            omRonClient.updateConnectionStatus(false);
            // The handshake flag is cleared too, because a new connection has to handshake again,
            // which the success branch of doConnect starts.
            omRonClient.updateHandshakeStatus(false);
            log.debug("[OM_RON][TCP_CLIENT][RECONNECT]: {}", omRonClient.toString());

            // Every drop leads to a new connect attempt one second later through the outer
            // client's doConnect.
            ctx.channel().eventLoop().schedule(() -> omRonNettyTcpClient.doConnect(), 1, TimeUnit.SECONDS);
        }

    }

}
