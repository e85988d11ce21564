/*
 * Handles status reports from AGV-type devices that arrive over UDP. It hands the message to the
 * status listener, tagged with the UDP protocol type. It then records the channel and sender
 * address under the device name in ChannelHelper.udpMap. That entry is what lets other filters,
 * such as the charging request forwarder, reach the device later. Messages of other types, and
 * status from device types outside the AGV list, go on to the next filter.
 */
package com.melrerel.rattletrap.device.listener.udp;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcceptAgvStatusFilter implements AcceptDeviceInfoFilter {
    static private final Logger log = LoggerFactory.getLogger(AcceptAgvStatusFilter.class);

    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    @Override
    public boolean doFilter(ChannelHandlerContext ctx, JSONObject jsonObject, InetSocketAddress sender) {
        // 设备状态请求
        if(DeviceMsgTypeEnum.STAT.getDevice().equals(jsonObject.get("msg_type"))
        && DeviceTypeEnum.AGV_DEVICE_LIST.contains(jsonObject.getString("dev_type"))){
            deviceStatusReqListener.doStatus(jsonObject, ProtocolTypeEnum.UDP.getType());
            //udp.map UDP保活
            ChannelVo channelVo = new ChannelVo(ctx.channel(),sender);
            String deviceName = jsonObject.getString("deviceName");
            // A later report under the same deviceName replaces the stored address, so the most
            // recently seen sender wins.
            ChannelHelper.udpMap.put(deviceName,channelVo);
            return FilterProcessingStatusEnum.PROCESSED.getStatus();
        }
        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }
}
