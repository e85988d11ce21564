/*
 * Passes device alarm messages to the alarm listener and returns the processed status, and lets
 * every other message type continue.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcceptDeviceAlarmFilter implements AcceptDeviceInfoFilter {

    static private final Logger log = LoggerFactory.getLogger(AcceptDeviceAlarmFilter.class);

    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;
    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        // msg_type is read with get and compared with equals, so a message without that field does
        // not match and continues.
        if (!DeviceMsgTypeEnum.ALARM.getDevice().equals(jsonObject.get("msg_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }
        // Any exception from the listener is logged and swallowed, so a failing alarm still ends
        // here as processed instead of reaching later filters.
        try {
            deviceAlarmReqListener.doAlarm(jsonObject);
        } catch (Exception e) {
            LoggerUtil.logError("doFilter", e);
        }
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }
}
