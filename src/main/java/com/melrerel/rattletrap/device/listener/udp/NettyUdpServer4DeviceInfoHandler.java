/*
 * Decodes each incoming datagram as UTF-8 JSON and passes it, with the sender's address, to the
 * filter chain that init fills once the bean is built. The handler is marked sharable and is
 * placed in the pipeline by the UDP server. A datagram that fails to parse, or whose filtering
 * throws, raises platform alarm RD0009, is logged and is dropped without a reply.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * UDP消息处理类
 */
@Component
@ChannelHandler.Sharable
public class NettyUdpServer4DeviceInfoHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private static final Logger log = LoggerFactory.getLogger(NettyUdpServer4DeviceInfoHandler.class);

    @Autowired
    private AcceptDeviceInfoFilterChain acceptDeviceInfoFilterChain;
    @Autowired
    private AcceptIoDeviceStatusFilter acceptIoDeviceStatusFilter;
    @Autowired
    private AcceptAgvTrayIdFeedbackFilter acceptAgvTrayIdFeedbackFilter;
    @Autowired
    private AcceptDeviceOamFilter acceptDeviceOamFilter;
    @Autowired
    private AcceptDeviceRegFilter acceptDeviceRegFilter;
    @Autowired
    private AcceptDeviceHeartBeatFilter acceptDeviceHeartBeatFilter;
    @Autowired
    private AcceptAgvStatusFilter acceptAgvStatusFilter;
    @Autowired
    private AcceptElevatorStatusFilter acceptElevatorStatusFilter;
    @Autowired
    private AcceptChgStatusFilter acceptChgStatusFilter;
    @Autowired
    private AcceptChgReqOrRspFilter acceptChgReqOrRspFilter;
    @Autowired
    private AcceptDeviceAlarmFilter acceptDeviceAlarmFilter;

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Autowired
    private AcceptForwardRecvFilter acceptForwardRecvFilter;

    /**
     * The chain receives the filters in this order. Each filter shown in this package tests
     * msg_type, and for STAT also dev_type, and returns CONTINUE when the message is not its own.
     */
    @PostConstruct
    public void init() {
        //  NOTE 设备状态先处理设备注册，再处理心跳
        acceptDeviceInfoFilterChain.add(acceptDeviceRegFilter)
                .add(acceptDeviceHeartBeatFilter)
                .add(acceptAgvStatusFilter)
                .add(acceptAgvTrayIdFeedbackFilter)
                .add(acceptElevatorStatusFilter)
                .add(acceptIoDeviceStatusFilter)
                .add(acceptChgStatusFilter)
                .add(acceptChgReqOrRspFilter)
                .add(acceptDeviceAlarmFilter)
                .add(acceptDeviceOamFilter)
                .add(acceptForwardRecvFilter);
    }

    /**
     * SimpleChannelInboundHandler releases the packet after this method returns, so filters get
     * the parsed JSON and the sender address rather than the buffer.
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
        try {
            // If injection left the field empty, the chain is looked up by bean name and the
            // result is kept in the field.
            if (null == acceptDeviceInfoFilterChain) {
                // NOTE 为空时从Spring容器中获取
                acceptDeviceInfoFilterChain = SpringContextUtil.getBean("acceptDeviceInfoFilterChain", AcceptDeviceInfoFilterChain.class);
            }
            //将DatagramPacket的 数据转化为需要的内容
            String msg = packet.content().toString(CharsetUtil.UTF_8);
            // OrderedField keeps the keys in the order they appear in the text. Text that is not a
            // JSON object throws and is handled in the catch.
            JSONObject jsonObject = JSON.parseObject(msg, Feature.OrderedField);
            acceptDeviceInfoFilterChain.doFilter(ctx, jsonObject, packet.sender());
        } catch (Exception e) {
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(e.getMessage(), PlatformAlarmEnum.RD0009.getCode());
            LoggerUtil.logError("channelRead0", e);
        }
    }

    /**
     * Exceptions inside channelRead0 are caught there, so this sees only failures raised
     * elsewhere. Closing the bound UDP channel completes its close future, which ends the server's
     * start method and shuts down its event loop group.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        Channel channel = ctx.channel();
        if (channel.isActive()) {
            ctx.close();
        }
    }

}
