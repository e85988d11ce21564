/*
 * Decides, as a LiteFlow IF node, whether the store still holds a version of the incoming trigger
 * that has not reached the COMPLETED status. processIf checks the request data and delegates to
 * run on this class's Spring bean. run looks the trigger up through DeviceTriggerHelper by device
 * name, device type and trigger id. It converts the stored JSON into a DeviceTrigger and records
 * the answer under exist in the chain's step map.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.deviceTrigger;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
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
 * 是否存储了状态为未执行完成的触发器
 * </p>
 *
 */
@LiteflowComponent(id = CheckDeviceTriggerUncompletedCmp.CMP_NAME, name = "是否存在未执行完成的触发器")
public class CheckDeviceTriggerUncompletedCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceTriggerUncompletedCmp.class);

    public static final String CMP_NAME = "checkDeviceTriggerUncompletedCmp";


    @Override
    public boolean processIf() throws Exception {
        // 获取 liteflow 传递的参数
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceTriggerUncompletedCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain triggerChain) throws Exception {
        // 执行类
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", triggerChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newInputParamsMap.put("device_name", triggerChain.getDeviceName());
        newInputParamsMap.put("device_type", triggerChain.getDeviceType());
        // The incoming trigger supplies the lookup key. Without a device_trigger input entry, the
        // trigger id lookup throws a NullPointerException.
        DeviceTrigger deviceTrigger = (DeviceTrigger) triggerChain.getInputParamMap().get("device_trigger");
        newInputParamsMap.put("trigger_id", deviceTrigger.getTriggerId());
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        triggerChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 执行主程序
        boolean exist = false;
        // The lookup is keyed by the trigger's own device name and type, not by the chain's name
        // and type that the step record shows.
        JSONObject json = DeviceTriggerHelper.getOne(deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger.getTriggerId());
        // Round-trips through a JSON string to turn the stored JSONObject into a typed
        // DeviceTrigger.
        DeviceTrigger oldDeviceTrigger = JSONObject.parseObject(JSONObject.toJSONString(json), DeviceTrigger.class);
        // True only when a stored trigger was parsed and its status is anything other than
        // COMPLETED. For example, a stored CREATED trigger gives true, while a stored COMPLETED
        // one gives false.
        if (ObjectUtil.isNotNull(oldDeviceTrigger) && !StringUtil.equals(oldDeviceTrigger.getStatus(), TaskStatusLegoEnum.COMPLETED.getStatus())) {
            exist = true;
        }

        newOutputParamsMap.put("exist", exist);
        return exist;
    }
}
