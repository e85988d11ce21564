/*
 * Passes maintenance messages to the OAM listener and returns the processed status for them, and
 * lets other message types continue.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcceptDeviceOamFilter implements AcceptDeviceInfoFilter {

    static private final Logger log = LoggerFactory.getLogger(AcceptDeviceOamFilter.class);

    @Autowired
    private DeviceOamReqListener deviceOamReqListener;
    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        // A message without msg_type does not match and continues.
        if (!DeviceMsgTypeEnum.MAINTAIN.getDevice().equals(jsonObject.get("msg_type"))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }
        // Exceptions from the listener are logged and swallowed, so the message is still reported
        // as processed.
        try {
            deviceOamReqListener.doOam(jsonObject);
        } catch (Exception e) {
            LoggerUtil.logError("doFilter", e);
        }
        return FilterProcessingStatusEnum.PROCESSED.getStatus();
    }
}
