/*
 * Handles device registration messages in the UDP filter chain. A message whose msg_type is not
 * the REG value gets CONTINUE. Otherwise doReg on deviceRegReqListener runs with the UDP protocol
 * type, and any non-null result goes back as a UTF-8 JSON datagram. Once registration has been
 * attempted the filter returns PROCESSED, even if doReg threw or returned null.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 设备注册filter
 */
@Component
public final class AcceptDeviceRegFilter implements AcceptDeviceInfoFilter {

    private static final Logger log = LoggerFactory.getLogger(AcceptDeviceRegFilter.class);

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        if (!DeviceMsgTypeEnum.REG.getDevice().equals(jsonObject.get("msg_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        JSONObject rspJson = null;
        try {
            // The cast sits inside the try, so a result of another type is caught and logged like
            // any other registration failure.
            rspJson = (JSONObject) this.deviceRegReqListener.doReg(jsonObject, ProtocolTypeEnum.UDP.getType());
        } catch (Exception e) {
            LoggerUtil.logError("doFilter", e);
        }

        if (null != rspJson) {
            // The reply goes to the address the datagram came from, not to any address inside the
            // message.
            ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(rspJson), CharsetUtil.UTF_8), sender));
            LogUtil.trace(rspJson.getString("id"), "[DEVICE_REG][RSP]: deviceName={} {}", rspJson.get("id"), rspJson);
        }

        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }

}
