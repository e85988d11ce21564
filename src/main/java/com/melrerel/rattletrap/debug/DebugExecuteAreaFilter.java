/*
 * Debug filter that resumes an area activity or a device chain tied to an AGV, identified by the
 * filter's name argument. Both are looked up first; a present area activity that is not in
 * CALLBACK takes precedence and is run through DeviceActivityRunner with its state. Only otherwise
 * is a present device chain that is not in CALLBACK handed to DeviceChainDebug. The private helper
 * below resolves a chain's triggered activity keys into executing activities. Every path that does
 * not throw ends with CONTINUE.
 */
package com.melrerel.rattletrap.debug;

import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.common.task.enums.FilterProcessingStatusEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.core.DeviceChainDebug;
import com.melrerel.rattletrap.core.ExecutingDeviceChainHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.runner.DeviceActivityRunner;
import com.melrerel.rattletrap.runner.DeviceChainRunner;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class DebugExecuteAreaFilter implements DebugDeviceFilter {
    private static final Logger log = LoggerFactory.getLogger(DebugExecuteAreaFilter.class);

    @Autowired
    private DeviceActivityRunner deviceActivityRunner;

    @Autowired
    private DeviceChainRunner deviceChainRunner;

    @Override
    public boolean doFilter(String type, String name) throws Exception {
        RattletrapDeviceActivity areaActivity = ExecutingRattletrapDeviceActivityHelper.getAreaActivityListByAgvNo(name);
        // The chain is fetched even when the area activity alone decides the outcome.
        DeviceChain deviceChain = ExecutingDeviceChainHelper.getChainListByAgvNo(name);

        if (!ObjectUtils.isEmpty(areaActivity) && !TaskStatusLegoEnum.CALLBACK.getStatus().equals(areaActivity.getStatus())) {
            // The state is keyed by the activity's device name, this filter's type argument and
            // the activity uid.
            RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(areaActivity.getDeviceName(), type, areaActivity.getUid());
            Assert.notNull(state, "[DEBUG_EXECUTE_AREA]: state is null");
            deviceActivityRunner.run(DebugEnum.DEVICE_DEBUG.getCode(), areaActivity, state);
        } else if (!ObjectUtils.isEmpty(deviceChain) && !TaskStatusLegoEnum.CALLBACK.getStatus().equals(deviceChain.getStatus())) {
            DeviceChainDebug.getDeviceChainDebug(deviceChain, DebugEnum.DEVICE_DEBUG.getCode());
        }

        return FilterProcessingStatusEnum.CONTINUE.getStatus();
    }

    /**
     * Returns the first triggered activity that is still executing and not in CALLBACK, or null
     * when none qualifies or none is found.
     */
    private RattletrapDeviceActivity getDeviceActivity(DeviceChain deviceChain) {
        // each key has the form name_type_uid
        for (String keys : deviceChain.getTriggeredActivityKeys()) {
            // Example: the key "AGV1_lift_42" gives name AGV1, type lift and uid 42.
            String name = keys.split("_")[0];
            String type = keys.split("_")[1];
            String uid = keys.split("_")[2];

            RattletrapDeviceActivity deviceActivity = ExecutingRattletrapDeviceActivityHelper.getOne(name, type, uid);
            if (deviceActivity != null && !StringUtils.equals(deviceActivity.getStatus(), TaskStatusLegoEnum.CALLBACK.getStatus())) {
                return deviceActivity;
            }
        }

        return null;
    }
}
