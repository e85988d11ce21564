package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.protocol.ChannelHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tcpSender")
public class TcpSender implements Sender{
    private final static Logger log = LoggerFactory.getLogger(TcpSender.class);
    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String,Object> logInfoMap) throws Exception {
        String deviceName = deviceActivity.getDeviceName();

        ChannelHandlerContext ctx = ChannelHelper.getTcpChannel(deviceName, deviceConfig);
        // Fails before parsing the request when no usable channel exists.
        Assert.isFalse(ChannelHelper.invalidChannel(ctx, deviceName),"[INVALID_CHANNEL]: deviceName={} channel is invalid, please check device or network", deviceName);

        JSONObject reqJson = JSON.parseObject(deviceActivity.getRequest());

        // Payload form is chosen by key: "bytes" first, then "char", otherwise the whole JSON.
        if(reqJson.containsKey("bytes")) {
            JSONArray jsonArray = (JSONArray)reqJson.get("bytes");

            byte[] request = new byte[jsonArray.size()];

            int count = 0;
            for(Object o:jsonArray){
                String value = (String)o;
                int res;
                // Only the text after the first "0x" is parsed as hex. For example, "0x1A" gives
                // 26 and "12" gives 12. Elements must be strings.
                if(value.contains("0x")) {
                    res = Integer.parseInt(value.split("0x")[1], 16);
                } else {
                    res = Integer.parseInt(value);
                }
                // Keeps the low 8 bits, so "300" becomes 44 and "-1" becomes 0xff without error.
                request[count] = (byte)(res & 0xff);
                count ++;
            }
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(request);
            // The write is asynchronous and its future is not checked, so send failures do not
            // reach the caller.
            ctx.writeAndFlush(byteBuf);
            LogUtil.debug((String) logInfoMap.get("device_name"), "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                    logInfoMap.get("task_id"),logInfoMap.get("task_detail_id"),logInfoMap.get("device_name"),logInfoMap.get("activity_name"), jsonArray.toString());
        } else if(reqJson.containsKey("char")){
            JSONArray jsonArray = (JSONArray)reqJson.get("char");
            StringBuilder s = new StringBuilder();
            for(Object o : jsonArray) {
                // Elements are joined with no separator, then encoded in the platform default
                // charset.
                s.append((String) o);
            }

            String request = s.toString();
            byte[] bytes = request.getBytes();
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            ctx.writeAndFlush(byteBuf);
            LogUtil.debug((String) logInfoMap.get("device_name"), "deviceInfo=REQUEST_ACTIVITY taskId={} taskDetailId={} activityName={} request={}",
                    logInfoMap.get("task_id"),logInfoMap.get("task_detail_id"),logInfoMap.get("activity_name"), request);
        }else {
            // Re-serialised, so the text sent may differ in formatting from the stored request.
            String request = JSON.toJSONString(reqJson);
            byte[] bytes = request.getBytes();
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            ctx.writeAndFlush(byteBuf);
            LogUtil.debug((String) logInfoMap.get("device_name"), "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                    logInfoMap.get("task_id"),logInfoMap.get("task_detail_id"),logInfoMap.get("device_name"),logInfoMap.get("activity_name"), request);
        }
        return null;
    }

}
