/*
 * Decides, as a LiteFlow IF node, whether the device activity started by the activated trigger has
 * finished for this particular activation. processIf checks the request data and delegates to run
 * on this class's Spring bean. run takes the trigger from getActivatedTriggerCmp's
 * activated_trigger output and loads the activity state by device name, device type and the
 * trigger's activity uid, then tests that state. The cmdSeq comparison ties the activity to the
 * end-status time that CreateDeviceTriggeredCmp stamped on the trigger and passed on as cmd_seq.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 判断已激活设备触发器是否为完成状态
 * </p>
 *
 */
@LiteflowComponent(id = CheckTriggerActivityCompletionCmp.CMP_NAME, name = "触发的设备活动否完成")
public class CheckTriggerActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckTriggerActivityCompletionCmp.class);

    public static final String CMP_NAME = "checkTriggerActivityCompletionCmp";


    @Override
    public boolean processIf() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckTriggerActivityCompletionCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        boolean completion = false;

        // 执行类
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        // Requires getActivatedTriggerCmp to have run earlier in the chain. A null trigger fails
        // at the activity uid lookup a few lines below.
        DeviceTrigger deviceTrigger = (DeviceTrigger) RattletrapLiteFlowHelper.getCmpOutputValue(triggerChain, "getActivatedTriggerCmp", "activated_trigger");
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", triggerChain.getDeviceName());
        newInputParamsMap.put("device_type", triggerChain.getDeviceType());
        newInputParamsMap.put("activity_uid", deviceTrigger.getTriggerActivityUid());
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 执行主程序
        RattletrapDeviceActivityState activityState = RattletrapDeviceActivityStateHelper.getOne(
                deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger.getTriggerActivityUid());

        // 活动已完成，且 cmdSeq 与触发器的结束状态时间一致
        if (ObjectUtil.isNotNull(activityState) &&
                activityState.getStatus().equals(TaskStatusLegoEnum.COMPLETED.getStatus()) &&
                StringUtil.equals(activityState.getCmdSeq(), String.valueOf(deviceTrigger.getEndStatusTime()))) {
            // A completed activity left over from an earlier activation does not count. For
            // example, with an end-status time of 1234 the activity needs cmdSeq "1234", and a
            // completed activity whose cmdSeq is "1233" leaves completion false.
            completion = true;
        }

        // Recorded under activity_completed in the step entry already stored under this
        // component's id.
        newOutputParamsMap.put("activity_completed", completion);
        return completion;
    }
}
