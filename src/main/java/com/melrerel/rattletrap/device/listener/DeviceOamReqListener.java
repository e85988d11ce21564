/*
 * Stores each device's latest OAM message in Redis through RattletrapLettuceClient. It uses one
 * hash per device type, named KEY plus the type, with the device name as the field. doOam copies
 * id into deviceName, resolves the type, writes through update and logs according to the helper's
 * device-name filter. getOne reads a field back and converts it to a JSONObject.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.DeviceRecordHelper;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description OAM消息处理
 */
@Component
public class DeviceOamReqListener implements MessageListener {
    private static final Logger log = LoggerFactory.getLogger(DeviceOamReqListener.class);
    @Autowired
    private DeviceRecordHelper deviceRecordHelper;

    /**
     * This is the hash-name prefix: type "t1" is stored in the hash "rattletrap:device:oam:t1".
     */
    public static final String KEY = "rattletrap:device:oam:";

    public void doOam(JSONObject reqJson) throws Exception {
        // deviceName must be set before update because it becomes the hash field.
        reqJson.put("deviceName", reqJson.getString("id"));
        String deviceType = DeviceStatusReqListener.getDeviceType(reqJson);
        reqJson.put("deviceType", deviceType);
        this.update(reqJson);
        if ("*".equals(deviceRecordHelper.getDeviceName())) {
            LogUtil.debug(reqJson.getString("deviceName"), "[DEVICE_OAM][UPDATE]: deviceName={} {}", reqJson.get("deviceName"), reqJson);
        } else if (reqJson.getString("deviceName").equals(deviceRecordHelper.getDeviceName())) {
            LogUtil.debug(reqJson.getString("deviceName"), "[DEVICE_OAM][UPDATE]: deviceName={} {}", reqJson.get("deviceName"), reqJson);
        }
    }

    @Override
    public void onMessage(Message message) {
        String msg = new String(message.getBody());
        log.info("onMessage: msg={}", msg);
    }

    public JSONObject getOne(String deviceName, String deviceType) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceType, deviceName);
        if (null == obj) {
            return null;
        }
        // Serializing and reparsing turns whatever object the client returns into a JSONObject.
        return JSON.parseObject(JSON.toJSONString(obj));
    }

    public void update(JSONObject jsonObject) {
        if (StringUtil.isEmpty(jsonObject.getString("deviceType"))) {
            jsonObject.put("deviceType", "other");
        }
        // hset replaces any earlier message for the same type and name.
        RattletrapLettuceClient.getInstance().hset(KEY + jsonObject.getString("deviceType"), jsonObject.getString("deviceName"), jsonObject);
    }

    public void delete(String deviceName, String deviceType) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType, deviceName);
    }

    public void deleteAll() {
        // The pattern KEY + "**" matches the hash of every device type; all matching keys are
        // listed and then deleted in one batch.
        String keyPrefix = KEY + "**";
        Set<String> keys = RattletrapLettuceClient.getInstance().keys(keyPrefix);
        RattletrapLettuceClient.getInstance().batchDelete(keys);
    }
}
