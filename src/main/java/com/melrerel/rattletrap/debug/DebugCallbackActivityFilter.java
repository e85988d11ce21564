/*
 * Debug filter that finds the activity a device is currently executing and, if that activity has
 * finished or sits in a callback, drives its callback again. It first takes the device's executing
 * paladin activities by name and type, then falls back to an area activity keyed by the same name.
 * Activities marked liteFlowTrigger are left alone. The callback is tagged with the DEVICE_DEBUG
 * code, and every path that does not throw ends with the CONTINUE status, so a
 * DebugDeviceFilterChain moves on.
 */
package com.melrerel.rattletrap.debug;

import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.melrerel.rattletrap.core.RattletrapLotharTaskStateHelper;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.lothar.TaskCallbackHelper;
import com.melrerel.rattletrap.runner.DeviceActivityRunner;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebugCallbackActivityFilter implements DebugDeviceFilter {

    private static final Logger log = LoggerFactory.getLogger(DebugCallbackActivityFilter.class);

    @Autowired
    private DeviceActivityRunner deviceActivityRunner;

    @Override
    public boolean doFilter(String type, String name) throws Exception {
        List<RattletrapDeviceActivity> deviceActivityList = ExecutingPaladinDeviceActivityHelper.getList(name, type);

        // Only the first entry is used; a null or empty list leaves deviceActivity null, which
        // sends the lookup to the area activity.
        RattletrapDeviceActivity deviceActivity = CollectionUtil.isNotEmpty(deviceActivityList) ? deviceActivityList.get(0) : null;
        if (deviceActivity == null) {
            deviceActivity = ExecutingPaladinDeviceActivityHelper.getAreaActivityListByAgvNo(name);
        }

        // With no activity found, or one flagged liteFlowTrigger, there is nothing to call back.
        if (ObjectUtil.isEmpty(deviceActivity) || deviceActivity.liteFlowTrigger) {
            return FilterProcessingStatusEnum.CONTINUE.getStatus();
        }

        // The task state is keyed by type, device name and taskDetailId, in that order; a missing
        // state throws instead of skipping, so a debug run surfaces the gap.
        RattletrapLotharTaskState state = RattletrapLotharTaskStateHelper.getOne(type, deviceActivity.getDeviceName(), deviceActivity.taskDetailId);
        Assert.notNull(state, "[DEBUG_CALLBACK_ACTIVITY]: state is null");

        // COMPLETED is tested with contains, while CALLBACKING below is compared with equals, so
        // the two branches never both run.
        if (TaskStatusLegoEnum.COMPLETED.getStatus().contains(deviceActivity.getStatus())) {
            deviceActivityRunner.callback(DebugEnum.DEVICE_DEBUG.getCode(), deviceActivity, state);
        } else if (TaskStatusLegoEnum.CALLBACKING.getStatus().equals(deviceActivity.getStatus())) {
            // An activity already in CALLBACKING is not passed to the runner again; its callback
            // is re-issued through TaskCallbackHelper instead.
            TaskCallbackHelper.reCallbackTask(DebugEnum.DEVICE_DEBUG.getCode(), deviceActivity, state);
        }

        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }
}
