/*
 * Handles forwarded-receive messages. A FORWARD_RECV message is stamped with the current time in
 * milliseconds and handed to TuskUniversalPlcHelper.addForwardRecvMsg under its source_id, while
 * any other message type gets CONTINUE.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.protocol.udp.tusk.plc.TuskUniversalPlcHelper;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 转发接收消息处理实现类
 */
@Component
public class AcceptForwardRecvFilter implements AcceptDeviceInfoFilter {

    private static final Logger log = LoggerFactory.getLogger(AcceptForwardRecvFilter.class);

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        if (!DeviceMsgTypeEnum.FORWARD_RECV.getDevice().equals(jsonObject.get("msg_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        try {
            String deviceId = jsonObject.getString("source_id");
            // The stamp is written into the received object itself and replaces any time field the
            // device sent.
            jsonObject.put("time", DateUtil.currentMilli());
            TuskUniversalPlcHelper.addForwardRecvMsg(deviceId, jsonObject);
        } catch (Exception e) {
            // A failure is only logged, and the message is still reported PROCESSED rather than
            // offered to other filters.
            LoggerUtil.logError("channelRead0", e);
        }
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }


}
