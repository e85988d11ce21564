/*
 * Netty handler for UDP datagrams carrying JSON text, with each message routed by its msg_type
 * field. Registration and heartbeat messages get a JSON reply sent back to the sender. Forwarded
 * gateway data is handed to ByteBufHelper and read under a lock keyed by the source device id. Any
 * other message is offered to the device-status listener once per configured device, and each
 * device that recognises it is bound to this channel and sender address. Receiving such a message
 * clears the RA0008 connection alarm for the first configured device, and a failure raises that
 * alarm instead.
 */
package com.melrerel.rattletrap.protocol.udp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.redis.util.RedissonUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;
import com.melrerel.rattletrap.protocol.controlbox.ByteBufHelper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description Udp Json报文处理handler
 */
public class StringUdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private static final Logger log = LoggerFactory.getLogger(StringUdpServerHandler.class);

    /**
     * The first entry also supplies the device id and type used for the RA0008 alarm.
     */
    private List<DeviceConfig> configList;

    /**
     * dev_type value marking heartbeats whose sender address must be recorded for later replies.
     */
    public static final String ELEVATOR_FORWARD = "ELEVATOR-FORWARD";

    public StringUdpServerHandler(List<DeviceConfig> configList) {
        this.configList = configList;
    }

    /**
     * Fetched without requireNonNull, so every use below is guarded by a null check.
     */
    private final DeviceAlarmReqListener deviceAlarmReqListener = SpringContextUtil.getBean(DeviceAlarmReqListener.class);


    /**
     * Resolved when the handler is built; construction fails if the bean is missing.
     */
    private final ByteBufHelper byteBufHelper = Objects.requireNonNull(SpringContextUtil.getBean(ByteBufHelper.class));

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
        String deviceId = null;
        String deviceType = null;
        // With an empty list, deviceId and deviceType stay null and are passed to the alarm calls
        // as null.
        if (CollectionUtil.isNotEmpty(configList)) {
            deviceId = configList.get(0).getDeviceId();
            deviceType = configList.get(0).getType();
        }
        try {
            String msg = packet.content().toString(CharsetUtil.UTF_8);
            log.debug("[MSG]: msg={}", msg);
            // Order matters: registration and heartbeat are checked first, then forwarded data,
            // and only other messages reach the status loop.
            if (triggerTuskDeviceHbAndRegRsp(msg, ctx, packet)) {
                return;
            }
            if (triggerForwardRecv(msg, ctx, packet)) {
                return;
            }
            for (DeviceConfig config : configList) {
                DeviceStatusReqListener deviceStatusReqListener = (DeviceStatusReqListener) SpringContextUtil.getBean("deviceStatusReqListener");
                // 设备有消息返回时，塞入动态channel
                JSONObject status = deviceStatusReqListener.doDeviceStatus(config, msg);
                if (null != status) {
                    // Stores the channel with the datagram's sender, since UDP replies need an
                    // explicit destination address.
                    ChannelHelper.udpMap.put(config.getDeviceName(), new ChannelVo(ctx.channel(), (InetSocketAddress) packet.sender()));
                }
            }
            // 设备连接恢复
            if (null != deviceAlarmReqListener) {
                // Reached after any message that goes through the status loop, whether or not a
                // config recognised it.
                deviceAlarmReqListener.removeDeviceAlarm("rattletrap", deviceId, deviceType, PlatformAlarmEnum.RA0008.getCode());
            }
        } catch (Exception e) {
            if (null != deviceAlarmReqListener) {
                String msg = "deviceId=" + deviceId + "接收设备状态异常：" + e.getMessage();
                // The alarm text joins deviceId with the exception message; for example, a
                // deviceId of D1 gives a message starting with deviceId=D1.
                JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceId, deviceType, PlatformAlarmEnum.RA0008.getCode(), null, null, msg);
                deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceId, deviceType, deviceAlarm);
            }
            // A JSON parse failure in either trigger method lands here too, so malformed text
            // raises the RA0008 alarm.
            LoggerUtil.logError("udpServer's channelRead0", e);
        }
    }

    /**
     * 触发设备内部心跳与注册
     *
     * @param msg 请求信息
     */
    private boolean triggerTuskDeviceHbAndRegRsp(String msg, ChannelHandlerContext ctx, DatagramPacket packet) {
        // A parse error is not caught in this method; it propagates to channelRead0's catch.
        JSONObject srcJson = JSON.parseObject(msg);
        // Registration replies carry the UDP protocol type so the listener knows how the device
        // connected.
        if (DeviceMsgTypeEnum.REG.getDevice().equals(srcJson.getString("msg_type"))) {
            try {
                DeviceRegReqListener deviceRegReqListener = Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class));
                // 返回信息
                JSONObject rspJson = (JSONObject) deviceRegReqListener.doReg(srcJson, ProtocolTypeEnum.UDP.getType());
                if (null != rspJson) {
                    // The reply is encoded as UTF-8 JSON and sent back to the address that sent
                    // the request.
                    ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(rspJson), CharsetUtil.UTF_8), (InetSocketAddress) packet.sender()));
                    LogUtil.trace(srcJson.getString("id"), "[DEVICE_REG][RSP]: deviceName={} {}", srcJson.get("id"), rspJson);
                }
            } catch (Exception e) {
                LoggerUtil.logError("channelRead0", e);
            }
            // Returns true even when registration handling threw, so the message never reaches the
            // status loop.
            return Boolean.TRUE;
        } else if (DeviceMsgTypeEnum.HEARTBEAT.getDevice().equals(srcJson.getString("msg_type"))) {
            try {
                final DeviceHbReqListener deviceHbReqListener = Objects.requireNonNull(SpringContextUtil.getBean(DeviceHbReqListener.class));
                final JSONObject rspJson = (JSONObject) deviceHbReqListener.doHb(srcJson);
                if (null != rspJson) {
                    // Only forwarding elevator devices have their channel and sender recorded,
                    // keyed by the message id.
                    if (ELEVATOR_FORWARD.equals(srcJson.getString("dev_type"))) {
                        ChannelVo channelVo = new ChannelVo(ctx.channel(), (InetSocketAddress) packet.sender());
                        ChannelHelper.udpMap.put(srcJson.getString("id"), channelVo);
                        log.debug("[UPDATE_CHANNEL]: deviceName={} {}", srcJson.getString("id"), srcJson);
                    }
                    // The reply is sent only when the listener returns a non-null response.
                    ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(JSON.toJSONString(rspJson), CharsetUtil.UTF_8), (InetSocketAddress) packet.sender()));
                    LogUtil.trace(srcJson.getString("id"), "[DEVICE_HEARTBEAT][RSP]: deviceName={} {}", srcJson.get("id"), rspJson);
                }
            } catch (Exception e) {
                LoggerUtil.logError("channelRead0", e);
            }
            // Heartbeats always count as handled, including when the listener call failed.
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 处理控制盒智能网关推送控制器数据转发
     *
     * @param msg    请求信息
     * @param ctx    ctx
     * @param packet DatagramPacket
     */
    private boolean triggerForwardRecv(String msg, ChannelHandlerContext ctx, DatagramPacket packet) {
        // Parses the text a second time; parse errors again propagate to the caller.
        JSONObject srcJson = JSON.parseObject(msg);
        if (DeviceMsgTypeEnum.FORWARD_RECV.getDevice().equals(srcJson.getString("msg_type"))) {
            try {
                // Forwarded data is keyed by source_id, not by id.
                String deviceId = srcJson.getString("source_id");
                // Stamps srcJson with the current time in milliseconds.
                srcJson.put("time", DateUtil.currentMilli());
                log.debug("[RECEIVE_FORWARD]: deviceId={} {}", deviceId, msg);
                // New data is stored for the device before the read step below runs.
                byteBufHelper.updateData(deviceId, srcJson.getString("data"));
                // The read runs through RedissonUtil's runLock keyed by the device id; its errors
                // are logged inside the lambda, so they do not reach the outer catch.
                RedissonUtil.getInstance().runLock(deviceId, () -> {
                    try {
                        byteBufHelper.read(deviceId);
                    } catch (Exception e) {
                        LoggerUtil.logError("byteBufHelper read", e);
                    }
                });
            } catch (Exception e) {
                LoggerUtil.logError("channelRead0", e);
            }
            // Returns true even after a failure, so forwarded messages are never passed on to the
            // status loop.
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
