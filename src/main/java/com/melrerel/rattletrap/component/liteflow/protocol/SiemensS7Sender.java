package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.protocol.s7.S7ClientHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the JSON request to the configured ip and port. There is no status-based duplicate check,
 * so a repeated activity is written again.
 */
@Component("siemens_s7Sender")
public class SiemensS7Sender implements Sender{
    private final static Logger log = LoggerFactory.getLogger(SiemensS7Sender.class);
    @Autowired
    private S7ClientHelper s7ClientHelper;

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String,Object> logInfoMap) throws Exception {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        // Any failure here propagates before the log line, so a failed write is never logged as
        // sent.
        s7ClientHelper.writeSync(deviceConfig.getIp(), deviceConfig.getPort(), request, deviceConfig);
        LogUtil.debug((String) logInfoMap.get("device_name"), "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                logInfoMap.get("task_id"),logInfoMap.get("task_detail_id"),logInfoMap.get("device_name"),logInfoMap.get("activity_name"), deviceActivity.getRequest());
        return null;
    }
}
