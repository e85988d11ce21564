/*
 * Spring component holding two configured values: a device-name logging setting, defaulting to
 * "*", and a message timeliness threshold in milliseconds, defaulting to 200.
 * validateMessageTimeliness measures the delay between the send time in the first annotation of a
 * message's tuskDapperSpan and the current time. It writes a trace log entry only when that delay
 * exceeds the threshold.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.LocalDateTimeUtil;
import com.melrerel.rattletrap.common.LogUtil;

import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.annotation.IntegrationComponentScan;
import org.springframework.stereotype.Component;

/**
 * 设备类
 *
 */
@Component
@Configuration
@IntegrationComponentScan
public class DeviceRecordHelper {

    private static final Logger log = LoggerFactory.getLogger(DeviceRecordHelper.class);
    public static final String EVERYTHING = "*";

    // 设备消息是否打开挂载日志,命令执行cost
    @Value("${logging.device:*}")
    private String deviceName;

    // 消息时效阈值(毫秒)，超出则记录日志
    @Value("${rattletrap.device.messageTimeliness:200}")
    private long messageTimeliness;




    public void validateMessageTimeliness(JSONObject srcJson, String msgType) {
        JSONObject tuskDapperSpan = srcJson.getJSONObject("tuskDapperSpan");
        // Messages without a span or without annotations are skipped silently.
        if (null == tuskDapperSpan) {
            return;
        }

        JSONArray tuskDapperAnnotationList = tuskDapperSpan.getJSONArray("tuskAnnotations");
        if (CollectionUtil.isEmpty(tuskDapperAnnotationList)) {
            return;
        }

        JSONObject tuskDapperAnnotation = tuskDapperAnnotationList.getJSONObject(0);
        // The first annotation must carry a time, since the value is unboxed into a primitive
        // long.
        long sendTime = tuskDapperAnnotation.getLong("time");
        // The current local date-time is read as UTC+8 to get epoch milliseconds, so sendTime must
        // be in epoch milliseconds too.
        long receiveTime = LocalDateTimeUtil.now().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        long costTime = receiveTime - sendTime;
        // Example: sent at 1000 and received at 1250 gives a cost of 250, which is above 200 and
        // logged; a cost of exactly 200 is not.
        if (costTime > messageTimeliness) {
            // This local deviceName, read from the message, shadows the configured field of the
            // same name.
            String deviceName = srcJson.getString("deviceName");
            LogUtil.trace(deviceName, "{}[MSG_TIMELINESS][VALIDATE]: deviceName={} deviceType={} costTime={}", msgType, deviceName, srcJson.get("deviceType"), costTime);
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getMessageTimeliness() {
        return messageTimeliness;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMessageTimeliness(final long messageTimeliness) {
        this.messageTimeliness = messageTimeliness;
    }
}
