package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttGateway;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.mqttv5.hivemq.RattletrapMqttClientV5;
import com.melrerel.rattletrap.protocol.mqttv5.paho.MqttV5Publisher;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends an activity request over MQTT v5, but only when the device's cached status shows it has
 * not already taken this command. It always returns null.
 */
@Component("mqttSender")
public class MqttSender implements Sender {
    private final static Logger log = LoggerFactory.getLogger(MqttSender.class);

    @Autowired
    private MqttGateway mqttGateway;
    @Autowired
    private RattletrapMqttClientV5 rattletrapMqttClientV5;
    @Autowired
    private MqttV5Publisher mqttV5Publisher;

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String,Object> logInfoMap) throws Exception {
        // If there is no cached status, the send is skipped with a warning and no exception.
        // UdpCommonSender throws in the same case.
        JSONObject status = DeviceStatusReqListener.getOne(deviceActivity.getDeviceName(), deviceActivity.getDeviceType());
        if (null == status) {
            LogUtil.warn(deviceActivity.getDeviceName(), "[DEVICE_STATUS]: deviceName={} deviceStatus is null", deviceActivity.deviceName);
            return null;
        }

        String request = deviceActivity.getRequest();
        if (isNotSend(deviceActivity.getDeviceName(),request, status, deviceActivity.getDeviceType())) {
            return null;
        }

        String topic = RabbitUtil.MqttTopic.getTopic(deviceActivity.getDeviceName(), "device/deviceId/cmd");
        // Uses QoS 0 and no retain flag, so delivery is not confirmed. The bytes use the platform
        // default charset.
        mqttV5Publisher.publish(topic,request.getBytes(),0,false);
        LogUtil.debug((String) logInfoMap.get("device_name"), "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                logInfoMap.get("task_id"),logInfoMap.get("task_detail_id"),logInfoMap.get("device_name"),logInfoMap.get("activity_name"), request);
        return null;
    }

    /**
     * Returns true when the device status already echoes the request's command sequence. For
     * AGV_R, one matching roller (idx equals id and seq equals cmd_seq) in any task suppresses the
     * whole request. Other AGV types compare the top-level cmd_seq. Any other type always gets
     * false. The request must be a JSON object; AGV_R requires task_list, and other AGV types
     * require cmd_seq.
     */
    public static boolean isNotSend(String deviceName, String request, JSONObject status, String deviceType) {
        boolean isNotSend = false;
        JSONObject reqJson = JSON.parseObject(request);
        if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceType)) {
            JSONArray taskList = reqJson.getJSONArray("task_list");
            for (int i = 0; i < taskList.size(); i++) {
                JSONObject task = taskList.getJSONObject(i);
                // Tasks without roll_info, or a status without roller_stat, never suppress the
                // send.
                if (task.containsKey("roll_info") && status.containsKey("roller_stat")) {
                    JSONArray rollerInfoArr = task.getJSONArray("roll_info");
                    for (int j = 0; j < rollerInfoArr.size(); j++) {
                        JSONObject rollerInfo = rollerInfoArr.getJSONObject(j);
                        String rollerRequestCmdSeq = rollerInfo.getString("seq");
                        Integer rollerId = rollerInfo.getInteger("idx");
                        JSONArray rollerStatArr = status.getJSONArray("roller_stat");
                        for (int z = 0; z < rollerStatArr.size(); z++) {
                            JSONObject rollerStat = rollerStatArr.getJSONObject(z);
                            // Each roller_stat entry needs an id, because equals is called on it.
                            Integer id = rollerStat.getInteger("id");
                            if (id.equals(rollerId)) {
                                if (StringUtil.isEquals(rollerRequestCmdSeq, rollerStat.getString("cmd_seq"))) {
                                    // Once set, the flag stays true. Later non-matches do not
                                    // clear it.
                                    isNotSend = true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            if (reqJson.getString("cmd_seq").equals(status.getString("cmd_seq"))) {
                LogUtil.trace(deviceName, "[DEVICE_CMD][SKIP]: deviceName={} request={} the device has received the request", deviceName, request);
                isNotSend = true;
            }
        }
        return isNotSend;
    }
}
