/*
 * Moves a device activity into the executing state as a chain step. process validates the request
 * data and calls run on the Spring bean of this component, ignoring run's boolean. run records the
 * device name, type and activity uid as inputs and stores the step record before it queries
 * anything. It then looks up the activity state by those three values. It accepts a state that is
 * already EXECUTING, promotes one that is CREATED to EXECUTING, and throws for any other status.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = ExecuteDeviceActivityStateCmp.CMP_NAME, name = "更新设备活动状态为执行中")
public class ExecuteDeviceActivityStateCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(ExecuteDeviceActivityStateCmp.class);

    public static final String CMP_NAME = "executeDeviceActivityStateCmp";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        Objects.requireNonNull(SpringContextUtil.getBean(ExecuteDeviceActivityStateCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Returns true on both accepted paths; the only other outcome is an exception.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // tuskCmpStep - Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // tuskCmpStep - Map - input_param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        newInputParamsMap.put("activity_uid", RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);

        // tuskCmpStep - Map - output_param
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // The record is stored before the state lookup, so it is present even when run later
        // throws. The output map inside it can still receive device_activity_state afterwards
        // because the same map object is held by the record.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 查询设备活动状态
        RattletrapDeviceActivityState activityState =
                RattletrapLiteFlowHelper.getDeviceActivityState(deviceChain.getDeviceName(),
                        deviceChain.getDeviceType(),
                        RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        // The comparisons call equals on the enum's status value, so a null status in the stored
        // state falls through to the exception branch.
        if (TaskStatusLegoEnum.EXECUTING.getStatus().equals(activityState.getStatus())) {
            // 活动已经在执行，继续
            newOutputParamsMap.put("device_activity_state", activityState);
            return true;

        } else if (TaskStatusLegoEnum.CREATED.getStatus().equals(activityState.getStatus())) {
            // 活动还没有开始
            // 往后走
            activityState.setStatus(TaskStatusLegoEnum.EXECUTING.getStatus());
            // Only the CREATED path writes back through
            // RattletrapDeviceActivityStateHelper.update, and unlike the EXECUTING path it adds
            // nothing to the output params.
            RattletrapDeviceActivityStateHelper.update(activityState);
            LogUtil.debug(deviceChain.getDeviceName(), "[DEVICE_ACTIVITY_STATE][EXECUTE]: deviceName={} uid={} {}", deviceChain.getDeviceName(), RattletrapLiteFlowHelper.getActivityUid(deviceChain), activityState);
            return true;

        } else  {
            // 不属于以上2种情况
            String msg = String.format("[DEVICE_ACTIVITY_STATE]: deviceName=%s uid=%s status is not created", deviceChain.getDeviceName(), RattletrapLiteFlowHelper.getActivityUid(deviceChain));
            throw new Exception(msg);
        }
    }
}
