/*
 * Debug filter that checks whether a device's current command has been seen through to completion
 * and, if not, asks DeviceStatusRunner to process the command status again. The command comes from
 * the merlin:device_cmd hash field for the device name, and its status from the whole
 * paladin:device_cmd_sts_update hash on the same paladin client, chosen by the device status's
 * tuskServiceId. The runner is skipped when there is no real command, no status entry, or a
 * COMPLETED status whose cmd_seq matches the command's. Every path that does not throw ends with
 * CONTINUE.
 */
package com.melrerel.rattletrap.debug;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.melrerel.rattletrap.runner.DeviceStatusRunner;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebugDeviceCmdStatusFilter implements DebugDeviceFilter {

    private static final Logger log = LoggerFactory.getLogger(DebugDeviceCmdStatusFilter.class);

    @Autowired
    private DeviceStatusRunner deviceStatusRunner;

    @Override
    public boolean doFilter(String type, String name) throws Exception {
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(name, type);
        Assert.notNull(deviceStatus, "[DEBUG_DEVICE][CMD_STATUS]:deviceType={} deviceName={} the device status doesn't exist", type, name);

        Integer tuskServiceId = deviceStatus.getInteger("tuskServiceId");
        Assert.notNull(tuskServiceId, "[DEBUG_DEVICE][CMD_STATUS]:deviceType={} deviceName={} the tuskServiceId in device status doesn't exist", type, name);

        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        Assert.notNull(paladinLettuceClient, "[PALADIN_REDIS]: tuskServiceId={} the corresponding paladin doesn't exist", tuskServiceId);

        JSONObject merlinDeviceCmd = JSONObject.parseObject(JSONObject.toJSONString(paladinLettuceClient.hget("merlin:device_cmd", name)));
        // The whole status hash is fetched, not one field, because the runner is handed this map
        // below.
        Map<Object, Object> cmdStsMap = paladinLettuceClient.hmget("paladin:device_cmd_sts_update");
        Object cmdStatusValue = cmdStsMap.get(name);
        JSONObject cmdStatus = ObjectUtil.isNull(cmdStatusValue) ? null : JSONObject.parseObject(JSONObject.toJSONString(cmdStatusValue));
        // Example: command cmd_seq "7" with status sts COMPLETED and cmd_seq "7" returns here; the
        // same status with cmd_seq "6" means the completion belongs to an older command, so the
        // runner is called.
        if (invalidCheck(merlinDeviceCmd) || ObjectUtil.isNull(cmdStatus)
                || (TaskStatusLegoEnum.COMPLETED.getStatus().equals(cmdStatus.getString("sts"))
                && StringUtils.equals(merlinDeviceCmd.getString("cmd_seq"), cmdStatus.getString("cmd_seq")))) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        // The true flag and the full status map go to the runner together with the device status.
        deviceStatusRunner.getMerlinDeviceCmdStatus(true, deviceStatus, cmdStsMap);

        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }

    /**
     * True when the command entry is empty or its cmd.type is the NONE device message type,
     * meaning there is nothing to check.
     */
    private boolean invalidCheck(JSONObject merlinDeviceCmd) throws Exception {
        if (ObjectUtil.isEmpty(merlinDeviceCmd) || DeviceMsgTypeEnum.NONE.getDevice().equals(merlinDeviceCmd.getJSONObject("cmd").getString("type"))) {
            return true;
        }

        return false;
    }
}
