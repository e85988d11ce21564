/*
 * Handles device heartbeats. For elevator-forward devices it first records the channel and sender
 * address under the id field. It then asks the heartbeat listener for a reply and, if one comes
 * back, sends it to the sender as UTF-8 JSON. Every heartbeat ends as processed, whether or not a
 * reply was produced. Other message types continue to the next filter.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;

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
 * 设备心跳过滤器
 *
 */
@Component
public final class AcceptDeviceHeartBeatFilter implements AcceptDeviceInfoFilter {

    static private final Logger log = LoggerFactory.getLogger(AcceptDeviceHeartBeatFilter.class);

    @Autowired
    private DeviceHbReqListener deviceHbReqListener;

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        if (!DeviceMsgTypeEnum.HEARTBEAT.getDevice().equals(jsonObject.get("msg_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }
        String deviceId = jsonObject.getString("id");
        String devType = jsonObject.getString("dev_type");
        // Only elevator-forward devices are registered here, and they are keyed by id, whereas the
        // status filters key by deviceName.
        if(DeviceTypeEnum.ELEVATOR_FORWARD.getValue().equals(devType)){
            ChannelVo channelVo = new ChannelVo(ctx.channel(),sender);
            ChannelHelper.udpMap.put(deviceId,channelVo);
        }
        JSONObject rspJson = null;
        // The cast sits inside the try. A result that is not a JSONObject therefore fails like any
        // other exception: it is logged and no reply is sent.
        try {
            rspJson = (JSONObject) deviceHbReqListener.doHb(jsonObject);
        } catch (Exception e) {
            LoggerUtil.logError("doFilter", e);
        }
        if (null != rspJson) {
            ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(rspJson), CharsetUtil.UTF_8), sender));
            LogUtil.trace(jsonObject.getString("id"),"[DEVICE_HEARTBEAT][RSP]: deviceName={} {}",
                    jsonObject.get("id"), rspJson);
        }
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }
}
