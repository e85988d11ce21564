/*
 * Absorbs status reports from IO devices. A STAT message with dev_type "IO-DEVICE" is reported
 * PROCESSED without its IO data being used, and any other message is passed on with CONTINUE.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * IO处理实现类
 */
@Component
public final class AcceptIoDeviceStatusFilter implements AcceptDeviceInfoFilter {

    private static final Logger log = LoggerFactory.getLogger(AcceptIoDeviceStatusFilter.class);

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        // Elevator and IO status both use the STAT type, so dev_type alone decides which of these
        // filters claims a message.
        if (!DeviceMsgTypeEnum.STAT.getDevice().equals(jsonObject.get("msg_type")) || !"IO-DEVICE".equals(jsonObject.get("dev_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        // 默认不处理IO数据
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }


}
