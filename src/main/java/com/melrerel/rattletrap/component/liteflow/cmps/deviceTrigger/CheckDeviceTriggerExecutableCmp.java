/*
 * Decides, as a LiteFlow IF node, whether the incoming device trigger may run, and rejects only
 * paused triggers. processIf checks the request data and delegates to run on this class's Spring
 * bean. run records its inputs and its result in the chain's step map under its component id.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 检测设备触发器是否可执行，暂停状态的触发器不可执行
 * </p>
 *
 */
@LiteflowComponent(id = CheckDeviceTriggerExecutableCmp.CMP_NAME, name = "触发器是否开启")
public class CheckDeviceTriggerExecutableCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceTriggerExecutableCmp.class);

    public static final String CMP_NAME = "checkDeviceTriggerExecutableCmp";

    @Override
    public boolean processIf() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceTriggerExecutableCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // 执行类
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Device name and type are taken from the chain, not from the trigger, while the trigger
        // id comes from the device_trigger input entry. If that entry is missing, the id lookup
        // throws a NullPointerException.
        newInputParamsMap.put("device_name", triggerChain.getDeviceName());
        newInputParamsMap.put("device_type", triggerChain.getDeviceType());
        DeviceTrigger deviceTrigger = (DeviceTrigger) triggerChain.getInputParamMap().get("device_trigger");
        newInputParamsMap.put("trigger_id", deviceTrigger.getTriggerId());
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 执行主程序
        boolean executable = true;
        // The status is compared with the literal PAUSE. A null status or any other value keeps
        // the trigger executable; for example, status CREATED gives true.
        if ("PAUSE".equals(deviceTrigger.getStatus())) {
            executable = false;
        }

        newOutputParamsMap.put("trigger_executable", executable);
        // Stored after the result is written, unlike in the sibling components. The entry holds
        // the same map objects either way, so the recorded content is the same in both orders.
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return executable;
    }

}
