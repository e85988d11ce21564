/*
 * Debug filter that re-runs a device's executing paladin activity when the device has not yet
 * picked up its command. It takes the first activity listed for the device's name and type and
 * compares its cmd_seq with the cmd_seq in the device status. A matching sequence, or an activity
 * already in CALLBACK, COMPLETED or CALLBACKING, leaves things as they are; otherwise the
 * activity's state is loaded and DeviceActivityRunner.run is called with the DEVICE_DEBUG code.
 * Every path that does not throw ends with CONTINUE.
 */
package com.melrerel.rattletrap.debug;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.runner.DeviceActivityRunner;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DebugExecuteActivityFilter implements DebugDeviceFilter {
    private static final Logger log = LoggerFactory.getLogger(DebugExecuteActivityFilter.class);

    @Autowired
    private DeviceActivityRunner deviceActivityRunner;

    @Override
    public boolean doFilter(String type, String name) throws Exception {
        List<?> deviceActivityList = ExecutingPaladinDeviceActivityHelper.getList(name, type);
        if (CollectionUtils.isEmpty(deviceActivityList)) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        // The list's element type is not fixed, so the first entry is converted to a
        // RattletrapDeviceActivity through a JSON round trip.
        RattletrapDeviceActivity deviceActivity = JSONObject.parseObject(JSONObject.toJSONString(deviceActivityList.get(0)), RattletrapDeviceActivity.class);
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(name, type);
        Assert.notNull(deviceStatus, "[DEBUG_DEVICE][EXECUTE_DEVICE_ACTIVITY]: deviceType={}, deviceName={} device status is null", type, name);

        String cmdSeq = deviceStatus.getString("cmd_seq");

        // When the device status already reports this activity's cmd_seq, the command has reached
        // the device and is not sent again.
        if (deviceActivity.getCmd_seq().equals(cmdSeq)) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        // Activities already in a callback or completed stage are not run again.
        if (List.of(TaskStatusLegoEnum.CALLBACK.getStatus(), TaskStatusLegoEnum.COMPLETED.getStatus(), TaskStatusLegoEnum.CALLBACKING.getStatus()).contains(deviceActivity.getStatus())) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        // This state helper takes device name, type and uid, in that order.
        RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(deviceActivity.getDeviceName(), type, deviceActivity.getUid());
        Assert.notNull(state, "[DEBUG_EXECUTE_ACTIVITY]: state is null");
        deviceActivityRunner.run(DebugEnum.DEVICE_DEBUG.getCode(), deviceActivity, state);

        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }
}
