package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.runner.DeviceActivityRunner;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description 通用modbus-tcp协议的工具类
 */
@Component("modbus_tcpSender")
public class ModbusTcpSender implements Sender {

    private static final Logger log = LoggerFactory.getLogger(ModbusTcpSender.class);

    private final TuskPlcCmdHelper tuskPlcCmdHelper;

    /**
     * The helper is fetched from the Spring context at construction, so this bean cannot be built
     * if that lookup returns null.
     */
    public ModbusTcpSender() {
        this.tuskPlcCmdHelper = Objects.requireNonNull(SpringContextUtil.getBean(TuskPlcCmdHelper.class));
    }

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String, Object> logInfoMap)
            throws Exception {
        // host (ip:port) is the key both for the wait and for the write, whereas the RTU sender
        // uses the device id.
        String host = deviceConfig.getIp() + ":" + deviceConfig.getPort();

        JSONObject reqJson = JSON.parseObject(deviceActivity.getRequest());

        int startAddress = DeviceActivityRunner.getAddress(deviceConfig.getStartingAddr());
        JSONObject statusParse = JSON.parseObject(deviceConfig.getStatusParse()).getJSONObject("status");
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceConfig.getDeviceName(), deviceActivity.getDeviceType());

        Map<String, Object> reqMap = reqJson.getInnerMap();

        for (Map.Entry<String, Object> entry : reqMap.entrySet()) {
            int address = DeviceActivityRunner.getAddress(entry.getKey());
            int request = DeviceActivityRunner.getAddress(String.valueOf(entry.getValue()));

            // 反向查找出statusParse中的key
            String key = null;
            // This is the offset from the starting address. With a start of 100 and an address of
            // 103, the statusParse entry searched for is "registers[3]".
            int i = address - startAddress;
            for (Map.Entry<String, Object> statusParseEntry : statusParse.entrySet()) {
                String register = "registers[" + i + "]";
                if (statusParseEntry.getValue().equals(register)) {
                    key = statusParseEntry.getKey();
                    break;
                }
            }
            // A pair is skipped when its mapped register already holds the requested value.
            // Addresses with no statusParse entry are always written.
            if (null != key && deviceStatus.getInteger(key) == request) {
                // 与实际值相同,不发送
                continue;
            }

            // A new command is built from the device config for each pair and then given that
            // pair's address and value.
            TuskPlcCmd tuskPlcCmd = tuskPlcCmdHelper.getTuskPlcCmd(deviceConfig);
            tuskPlcCmd.setAddress(String.valueOf(address));
            tuskPlcCmd.setValue(request);
            DeviceStatusReqListener.waitDeviceNameDoCmd(host);
            tuskPlcCmdHelper.writeSync(host, tuskPlcCmd);

            // Only pairs that were actually written are logged; skipped pairs produce no log line.
            LogUtil.debug((String) logInfoMap.get("device_name"),
                    "deviceInfo=REQUEST_ACTIVITY taskId={} taskDetailId={} activityName={} request={}",
                    logInfoMap.get("task_id"),
                    logInfoMap.get("task_detail_id"),
                    logInfoMap.get("activity_name"),
                    request);
        }
        // Always returns null; the result of each write is not passed back.
        return null;
    }
}
