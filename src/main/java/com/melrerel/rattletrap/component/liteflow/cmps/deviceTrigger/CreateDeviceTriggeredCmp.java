/*
 * Stamps a device trigger as created before it runs, and answers the LiteFlow if-branch. processIf
 * checks the request data and passes the RattletrapDeviceChain to run on the Spring bean. run
 * reads the trigger from the chain's input map under device_trigger, records a step entry and
 * fetches the device's previous status. It then calls updateDeviceTrigger under a lock annotation
 * keyed by device name and type. The trigger's new end time then becomes the chain's cmd_seq
 * input.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.DeviceTriggerHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 设备触发器准备执行
 * 在执行前：改变结束状态时间、状态
 * </p>
 *
 */
@LiteflowComponent(id = CreateDeviceTriggeredCmp.CMP_NAME, name = "激活设备触发器")
public class CreateDeviceTriggeredCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CreateDeviceTriggeredCmp.class);

    public static final String CMP_NAME = "createDeviceTriggeredCmp";


    @Override
    public boolean processIf() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // In the code here, run either returns true or throws, so this if-node takes the true
        // branch whenever it completes.
        return Objects.requireNonNull(SpringContextUtil.getBean(CreateDeviceTriggeredCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // There is no presence check: a missing entry gives null, and the update call below then
        // throws a NullPointerException.
        DeviceTrigger deviceTrigger = (DeviceTrigger) triggerChain.getInputParamMap().get("device_trigger");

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
        JSONObject oldDeviceStatus = DeviceStatusReqListener.getOne(triggerChain.getDeviceName(), triggerChain.getDeviceType());
        // This is called on the container bean rather than on this so the lock annotation can take
        // effect. The previous status passed in was read before the lock is held.
        Objects.requireNonNull(SpringContextUtil.getBean(CreateDeviceTriggeredCmp.class))
                .updateDeviceTrigger(deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger, oldDeviceStatus);

        // Uses the end time just set inside updateDeviceTrigger, so cmd_seq is that millisecond
        // value as a string, e.g. 1712345678901 becomes "1712345678901".
        triggerChain.getInputParamMap().put("cmd_seq", String.valueOf(deviceTrigger.getEndStatusTime()));

        // Records the trigger after the update, so the step entry shows the CREATED state and the
        // new times.
        newOutputParamsMap.put("device_trigger_create", deviceTrigger);
        return true;
    }

    @TuskRedissonLock(prefixKey = "rattletrap:device:trigger:lock:", key1 = "#deviceName", key2 = "#deviceType")
    public void updateDeviceTrigger(String deviceName, String deviceType, DeviceTrigger deviceTrigger, JSONObject oldDeviceStatus) throws Exception {
        // Without a previous status, the start time keeps whatever value the trigger already had;
        // otherwise it takes the status record's time field.
        if (ObjectUtil.isNotNull(oldDeviceStatus)) {
            deviceTrigger.setStartStatusTime(oldDeviceStatus.getLong("time"));
        }
        // The end time is the current moment in milliseconds, set together with the CREATED status
        // before the record is persisted.
        deviceTrigger.setEndStatusTime(DateUtil.currentMilli());
        deviceTrigger.setStatus(TaskStatusLegoEnum.CREATED.getStatus());
        DeviceTriggerHelper.update(deviceTrigger);
        LogUtil.debug(deviceName, "[DEVICE_TRIGGER][CREATE]: deviceName={}, deviceType={}, deviceTrigger={}", deviceName, deviceType, deviceTrigger);
    }

}
