/*
 * Relays charging requests and replies between devices. It looks up target_id in the UDP address
 * map that the status filters fill, then resends the whole message there as UTF-8 JSON.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson2.JSON;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AcceptChgReqOrRspFilter implements AcceptDeviceInfoFilter {
    static private final Logger log = LoggerFactory.getLogger(AcceptChgReqOrRspFilter.class);

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        // 充电请求、回复 转发
        if(!(List.of(DeviceMsgTypeEnum.CHG_REQ.getDevice(),DeviceMsgTypeEnum.CHG_RSP.getDevice()).contains(jsonObject.get("msg_type")))){
           return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }
        String targetDeviceName = jsonObject.getString("target_id");
        // If the target has not yet registered an address, the message is dropped without any
        // reply and is still reported as processed. For example, a CHG_REQ with target_id C1 goes
        // to whatever channel and address were last stored under C1.
        ChannelVo channelVo = ChannelHelper.udpMap.get(targetDeviceName);
        if(null != channelVo){
            channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(jsonObject), CharsetUtil.UTF_8), channelVo.getSender()));
        }
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }
}
