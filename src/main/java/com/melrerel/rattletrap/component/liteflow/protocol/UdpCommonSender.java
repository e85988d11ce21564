package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * One instance serves both the "udpSender" and "udp_ioSender" names; see UdpConfig.
 */
@Component("udpCommonSender")
public class UdpCommonSender implements Sender{
    private final static Logger log = LoggerFactory.getLogger(UdpCommonSender.class);

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String,Object> logInfoMap) throws Exception {
        String deviceName = deviceActivity.getDeviceName();
        deviceActivity.getDeviceType();

        String request = deviceActivity.getRequest();
        ChannelVo channelVo = ChannelHelper.getUdpChannel(deviceName, deviceConfig);
        // A bad channel or a missing status throws instead of returning quietly.
        Assert.isFalse(ChannelHelper.invalidChannel(channelVo, deviceName),"[INVALID_CHANNEL]: deviceName={} channel is invalid, please check device or network", deviceName);

        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceActivity.getDeviceType());
        Assert.notNull(deviceStatus, "[DEVICE_STATUS]: deviceName={} device status is null, device hasn't report status normally", deviceName);

        JSONObject requestJson = JSON.parseObject(request);
        if (MqttSender.isNotSend(deviceActivity.getDeviceName(),request, deviceStatus, deviceActivity.getDeviceType())) {
            return null;
        }

        // IO protocol only. This overwrites any msg_type, id and dev_type in the request. The
        // device id must be a decimal integer string.
        if (ProtocolTypeEnum.IO.getType().equals(deviceActivity.getProtocol())) {
            requestJson.put("msg_type", DeviceMsgTypeEnum.CONTROL.getDevice());
            requestJson.put("id",Integer.parseInt(deviceConfig.getDeviceId()));
            requestJson.put("dev_type",DeviceTypeEnum.IO_DEVICE.getValue());
        }
        // Sends the possibly amended JSON as UTF-8 to the channel's stored sender address. The log
        // below shows the original request without the added fields.
        channelVo.getChannel().writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(requestJson.toJSONString(), CharsetUtil.UTF_8), channelVo.getSender()));
        LogUtil.debug((String) logInfoMap.get("device_name"), "deviceInfo=REQUEST_ACTIVITY taskId={} taskDetailId={} activityName={} request={}",
                logInfoMap.get("task_id"),logInfoMap.get("task_detail_id"),logInfoMap.get("activity_name"), request);

        return null;
    }

}
