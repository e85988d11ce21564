/*
 * Writes an activity's register values to an Omron device over FINS/TCP, with one single-register
 * write per request entry. Each requested address is mapped back to a status key through the
 * device's statusParse config, and the write is skipped when the cached device status already
 * holds that value. Writes go synchronously through OmRonCmdHelper. After each write the
 * thread-local device_info log text is extended, and the first error reply stops the loop.
 */
package com.melrerel.rattletrap.component.liteflow.protocol;

import cn.hutool.core.text.StrBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.ThreadLocalUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.omron.OmRonCmdHelper;
import com.melrerel.rattletrap.protocol.omron.controller.OmRonCmd;
import com.melrerel.rattletrap.runner.DeviceActivityRunner;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 欧姆龙fins_tcp协议工具类
 */
@Component("fins_tcpSender")
public class FinsTcpSender implements Sender {

    private static final Logger log = LoggerFactory.getLogger(FinsTcpSender.class);

    @Autowired
    private OmRonCmdHelper omRonCmdHelper;

    /**
     * Always returns null, and an error reply ends sending early, so any later request entries are
     * not written.
     */
    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String, Object> logInfoMap)
            throws Exception {
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        int startAddress = DeviceActivityRunner.getAddress(deviceConfig.getStartingAddr());
        // The "status" object maps status keys to register references of the form "registers[i]".
        JSONObject statusParse = JSON.parseObject(deviceConfig.getStatusParse()).getJSONObject("status");
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceConfig.getDeviceName(), deviceActivity.getDeviceType());
        // One command object is reused for every entry, and only the address and value change per
        // write.
        OmRonCmd omRonCmd = new OmRonCmd();
        String host = deviceConfig.getIp() + ":" + deviceConfig.getPort();
        omRonCmd.setDeviceName(host);
        omRonCmd.setIp(deviceConfig.getIp());
        omRonCmd.setPort(deviceConfig.getPort());
        omRonCmd.setClientNode(deviceConfig.getDeviceId());


        for (Map.Entry<String, Object> entry : request.entrySet()) {
            String address = entry.getKey();
            // The cast requires each request value to have been parsed as a JSON integer.
            Integer value = (Integer) entry.getValue();
            // 反向查找出statusParse中的key
            String key = null;
            // The index is the address offset from the configured starting address: if getAddress
            // gives 100 for the start and 103 for this entry, i is 3 and the search looks for
            // "registers[3]".
            int i = DeviceActivityRunner.getAddress(address) - startAddress;
            for (Map.Entry<String, Object> statusParseEntry : statusParse.entrySet()) {
                String register = "registers[" + i + "]";
                if (statusParseEntry.getValue().equals(register)) {
                    key = statusParseEntry.getKey();
                    break;
                }
            }
            // When no status key maps to this register, the value is written without comparing.
            if (null != key && Objects.equals(deviceStatus.getInteger(key), value)) {
                // 与实际值相同,不发送
                continue;
            }

            omRonCmd.setAddress(address);
            omRonCmd.setValue(value);
            Map<String, String> map = omRonCmdHelper.writeSingleSync(deviceConfig.getIp(),
                    deviceConfig.getPort(), omRonCmd);

            // 更新ThreadLocal的logInfo
            updateThreadLocalMap(request);
            if (ObjectUtil.isNotEmpty(map.get("error"))) {
                return null;
            }
            // This line is reached only after a write without an error, and it logs the full
            // request each time.
            LogUtil.debug((String) logInfoMap.get("device_name"),
                    "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                    logInfoMap.get("task_id"),
                    logInfoMap.get("task_detail_id"),
                    logInfoMap.get("device_name"),
                    logInfoMap.get("activity_name"),
                    deviceActivity.getRequest());
        }
        return null;
    }

    private void updateThreadLocalMap(JSONObject request) {
        Map<String, String> map = ThreadLocalUtil.get();
        if (ObjectUtil.isNotNull(map)) {
            // Appends every request pair, numbered from 1. For example, keys a and b with values 1
            // and 0 add " address1=a value1=1 address2=b value2=0". Nothing happens when no map is
            // bound to the thread.
            StrBuilder res = new StrBuilder(map.get("device_info"));
            // request更新ThreadLocal的logInfo
            Set<String> keys = request.keySet();
            int i = 1;
            for (String key : keys) {
                res.append(" address" + i + "=" + key);
                res.append(" value" + i + "=" + request.get(key));
                i++;
            }
            map.put("device_info", res.toString());
        }
    }
}
