/*
 * Marks the trigger that an earlier chain step activated as completed. process checks the LiteFlow
 * request data and hands the RattletrapDeviceChain to run on the Spring-managed instance. run
 * takes the trigger from the getActivatedTriggerCmp output and records a step entry in the chain's
 * step map. It then calls updateDeviceTrigger, which sets the COMPLETED status and persists it
 * under a lock annotation keyed by device name and type.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.DeviceTriggerHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 更新设备触发器状态为已完成
 * </p>
 *
 */
@LiteflowComponent(id = CompleteDeviceTriggerCmp.CMP_NAME, name = "更新触发器为已完成")
public class CompleteDeviceTriggerCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(CompleteDeviceTriggerCmp.class);

    public static final String CMP_NAME = "completeDeviceTriggerCmp";


    @Override
    public void process() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        Objects.requireNonNull(SpringContextUtil.getBean(CompleteDeviceTriggerCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // A null result here does not stop the step record from being stored, but the update call
        // below then fails with a NullPointerException when it reads the trigger's device name.
        DeviceTrigger deviceTrigger = (DeviceTrigger) RattletrapLiteFlowHelper.getCmpOutputValue(triggerChain, "getActivatedTriggerCmp", "activated_trigger");

        // 执行类
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("trigger", deviceTrigger);
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The output map is stored by reference, so filling it after the update still shows up in
        // this step entry.
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 执行主程序
        Objects.requireNonNull(SpringContextUtil.getBean(CompleteDeviceTriggerCmp.class))
                .updateDeviceTrigger(deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger);

        // updateDeviceTrigger was called on the container bean rather than on this, so its lock
        // annotation can take effect. This line runs afterwards, so the recorded trigger already
        // carries the COMPLETED status.
        newOutputParamsMap.put("trigger", deviceTrigger);
        return true;
    }

    /**
     * The lock keys come from the trigger's own device name and type, not the chain's. The status
     * is set before DeviceTriggerHelper.update so the stored record carries COMPLETED.
     */
    @TuskRedissonLock(prefixKey = "rattletrap:device:trigger:lock:", key1 = "#deviceName", key2 = "#deviceType")
    public void updateDeviceTrigger(String deviceName, String deviceType, DeviceTrigger deviceTrigger) {
        deviceTrigger.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
        DeviceTriggerHelper.update(deviceTrigger);
        LogUtil.debug(deviceName, "[DEVICE_TRIGGER][COMPLETE]: deviceName={}, deviceType={}, deviceTrigger={}", deviceName, deviceType, deviceTrigger);
    }

}
