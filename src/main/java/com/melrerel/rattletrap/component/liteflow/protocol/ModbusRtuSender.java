/*
 * Writes an activity's register values to a Modbus RTU device, with one synchronous write per
 * request entry. The device is first marked as type "modbusRtu". Each address/value pair then
 * becomes a WRITE TuskPlcCmd, which is sent through ModbusRtuHelper after waiting on
 * DeviceStatusReqListener for that device, and each write is debug-logged.
 */
package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdTypeEnum;
import com.melrerel.rattletrap.protocol.controlbox.DeviceHelper;
import com.melrerel.rattletrap.protocol.modbus.rtu.ModbusRtuHelper;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description 通用modbus-rtu协议的工具类
 */
@Component("modbus_rtuSender")
public class ModbusRtuSender implements Sender {

    private static final Logger log = LoggerFactory.getLogger(ModbusRtuSender.class);

    private final ModbusRtuHelper modbusRtuHelper;

    public ModbusRtuSender() {
        // The helper is looked up from the Spring context in the constructor rather than injected,
        // so construction fails with a NullPointerException if the lookup yields null.
        this.modbusRtuHelper = Objects.requireNonNull(SpringContextUtil.getBean(ModbusRtuHelper.class));
    }

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String, Object> logInfoMap)
            throws Exception {
        String host = deviceConfig.getIp() + ":" + deviceConfig.getPort();
        JSONObject reqJson = JSON.parseObject(deviceActivity.getRequest());
        Map<String, Object> reqMap = reqJson.getInnerMap();

        // This is done once, before any write in the loop below.
        DeviceHelper.updateDeviceType(deviceConfig.getDeviceId(), "modbusRtu");

        for (Map.Entry<String, Object> entry : reqMap.entrySet()) {
            int address = JsonParseUtil.valueToInt(entry.getKey());
            // The value goes through String.valueOf first, so a JSON number and a numeric string
            // reach valueToInt in the same form.
            int request = JsonParseUtil.valueToInt(String.valueOf(entry.getValue()));

            TuskPlcCmd tuskPlcCmd = new TuskPlcCmd();
            tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.WRITE.getType());
            // The device id, not the device name, identifies the target in the command, the wait
            // and the write.
            tuskPlcCmd.setDeviceName(deviceConfig.getDeviceId());
            tuskPlcCmd.setAddress(String.valueOf(address));
            tuskPlcCmd.setValue(request);
            // The wait runs before every write, not only before the first.
            DeviceStatusReqListener.waitDeviceNameDoCmd(deviceConfig.getDeviceId());
            modbusRtuHelper.writeSync(deviceConfig.getDeviceId(), tuskPlcCmd);
            LogUtil.debug((String) logInfoMap.get("device_name"),
                    "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                    logInfoMap.get("task_id"),
                    logInfoMap.get("task_detail_id"),
                    logInfoMap.get("device_name"),
                    logInfoMap.get("activity_name"),
                    String.format("address=%s, request=%s", address, request)
            );
        }
        // Returns null, so no device reply is passed back to the caller.
        return null;
    }
}
