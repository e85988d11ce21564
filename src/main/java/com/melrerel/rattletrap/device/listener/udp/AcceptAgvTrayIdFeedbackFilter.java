/*
 * Answers tray ID feedback messages. The message goes to the static
 * DeviceActivityRspListener.doActivityRsp, and any JSON it returns is serialised as UTF-8 and sent
 * back to the sender over the same channel. Other message types continue down the chain.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.device.listener.DeviceActivityRspListener;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AcceptAgvTrayIdFeedbackFilter implements AcceptDeviceInfoFilter {
    static private final Logger log = LoggerFactory.getLogger(AcceptAgvTrayIdFeedbackFilter.class);

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        if (!DeviceMsgTypeEnum.TRAY_ID_FEEDBACK.getDevice().equals(jsonObject.get("msg_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }
        JSONObject rspJson = null;
        // If building the reply fails, the error is logged and rspJson stays null. No reply is
        // sent, but the message still counts as processed below.
        try {
            rspJson =  DeviceActivityRspListener.doActivityRsp(jsonObject);
        } catch (Exception e) {
            LoggerUtil.logError("doFilter", e);
        }
        if (null != rspJson) {
            // The device name used for the debug log comes from the id field of the incoming
            // message, not from deviceName.
            String deviceName = jsonObject.getString("id");
            ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(rspJson), CharsetUtil.UTF_8), sender));
            LogUtil.debug(deviceName,"[DEVICE_CMD_RSP][REPLY]: deviceName={} {}",deviceName,rspJson);
        }
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }
}
