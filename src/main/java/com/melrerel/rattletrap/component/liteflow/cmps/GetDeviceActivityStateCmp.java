/*
 * Finds the stored activity state for the chain's device name, device type and activity uid, and
 * creates a fresh one in CREATED status when none exists or its command sequence or task detail id
 * differs from the current ones. The state is saved through
 * RattletrapDeviceActivityStateHelper.update only when it is new. Either way it is placed in the
 * chain's input parameters and in this step's output under "device_activity_state", so later
 * components in the same chain can read it. Unlike the other components, this one is a plain node,
 * so it does not choose a branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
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

/**
 * 获取设备活动状态，无或与当前指令、任务明细不一致时新增一条状态数据
 */
@LiteflowComponent(id = GetDeviceActivityStateCmp.CMP_NAME, name = "获取设备活动状态")
public class GetDeviceActivityStateCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(GetDeviceActivityStateCmp.class);

    /**
     * Used as the LiteFlow component id and as the key of this step in the chain's step map.
     */
    public static final String CMP_NAME = "getDeviceActivityStateCmp";

    @Override
    public void process() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();

        // 验证请求参数
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // process returns nothing, so the boolean from run is discarded.
        Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceActivityStateCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // LiteFlow框架，组件-输出-参数配置
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        String deviceName = deviceChain.getDeviceName();
        newCmpStepMap.put("device_name", deviceName);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", deviceName);
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());
        newInputParamsMap.put("activity_uid", RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        RattletrapDeviceActivityState activityState = RattletrapDeviceActivityStateHelper.getOne(deviceName, deviceChain.getDeviceType(), RattletrapLiteFlowHelper.getActivityUid(deviceChain));

        // The value must be a String or absent; when absent, cmdSeq is null.
        String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");

        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        // Stays null when the chain carries no task detail.
        String taskDetailId = null;
        if (null != taskLotharDetailDto) {
            taskDetailId = taskLotharDetailDto.getTaskDetailId();
        }

        // A new state is made when the stored command sequence or task detail id no longer
        // matches, for example a stored cmd_seq of "7" against an incoming "8".
        if (null == activityState || !StringUtil.isEquals(cmdSeq, activityState.getCmdSeq()) || !StringUtil.isEquals(taskDetailId, activityState.getTaskDetailId())) {
            // 新增一条状态数据
            activityState = new RattletrapDeviceActivityState();
            activityState.setDeviceName(deviceName);
            activityState.setStatus(TaskStatusLegoEnum.CREATED.getStatus());
            activityState.setCmdSeq(cmdSeq);
            activityState.setTaskDetailId(taskDetailId);
            activityState.setDeviceType(deviceChain.getDeviceType());
            activityState.setUid(RattletrapLiteFlowHelper.getActivityUid(deviceChain));

            // The new state carries the same device name, type and uid that getOne was queried
            // with.
            RattletrapDeviceActivityStateHelper.update(activityState);

            LogUtil.debug(deviceName, "[DEVICE_ACTIVITY_STATE][CREATE]: deviceName={} uid={} {} {}", deviceName, RattletrapLiteFlowHelper.getActivityUid(deviceChain), activityState, this.getClass().getName());
        }
        // 将活动状态添加到服务对象变量当中，方便服务对象内的活动组件之间派使用
        deviceChain.getInputParamMap().put("device_activity_state", activityState);

        // 将活动状态添加到输出属性当中，以便LiteFlow其他组件获取活动状态
        newOutputParamsMap.put("device_activity_state", activityState);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The step is keyed by CMP_NAME, which is also this component's id.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        // The return value only matters to callers of run; process ignores it.
        return true;
    }
}
