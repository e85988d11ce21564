/*
 * Decides, as a LiteFlow IF node, whether the trigger activated earlier in the chain has finished,
 * and clears its stored state when it has. processIf checks the request data and hands the chain
 * to run on the Spring bean of this class. run takes the trigger from the output that
 * getActivatedTriggerCmp recorded as activated_trigger, so that component must have run earlier in
 * the same chain. A completed trigger is deleted from the store before true is returned.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.DeviceTriggerHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 拟触发且已触发，去判断触发器执行是否完成
 * </p>
 *
 */
@LiteflowComponent(id = CheckDeviceTriggerCompletionCmp.CMP_NAME, name = "触发器是否执行完成")
public class CheckDeviceTriggerCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceTriggerCompletionCmp.class);

    public static final String CMP_NAME = "checkDeviceTriggerCompletionCmp";

    @Override
    public boolean processIf() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceTriggerCompletionCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // Precondition: the helper must return a trigger. A null here fails with a
        // NullPointerException at the status check below.
        DeviceTrigger deviceTrigger = (DeviceTrigger) RattletrapLiteFlowHelper.getCmpOutputValue(triggerChain, "getActivatedTriggerCmp", "activated_trigger");

        // 执行类
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_trigger", deviceTrigger);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 执行主程序
        boolean completion = false;
        // Only an exact match with the COMPLETED status counts. Any other status, including the
        // CREATED status set by CreateDeviceTriggeredCmp, leaves the stored trigger in place and
        // returns false.
        if (StringUtil.equals(deviceTrigger.getStatus(), TaskStatusLegoEnum.COMPLETED.getStatus())) {
            completion = true;

            // 这里删除触发器状态
            DeviceTriggerHelper.delete(deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger.getTriggerId());
            // The log uses the chain's device name and type, while the delete above is keyed by
            // the trigger's own name, type and id.
            LogUtil.debug(triggerChain.getDeviceName(), "[DEVICE_TRIGGER][DELETE]: deviceName={}, deviceType={}, deviceTrigger={}",
                    triggerChain.getDeviceName(), triggerChain.getDeviceType(), deviceTrigger);
        }

        newOutputParamsMap.put("trigger_completion", completion);
        return completion;
    }
}
