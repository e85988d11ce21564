/*
 * Acts as a LiteFlow if-node that answers whether the device chain's current activity came from
 * rattletrap itself by comparing the "activity_from" input parameter with a fixed lowercase tag.
 * processIf validates the request data through the helper, then calls run on this class's Spring
 * bean rather than on the framework-held instance. run builds a step entry and returns the boolean
 * outcome for branching. The entry holds the device name, the activity request, the task detail
 * and the outcome, and is stored in the chain's step map under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = CheckDeviceActivityFromRattletrapCmp.CMP_ID, name = CheckDeviceActivityFromRattletrapCmp.CMP_NAME)
public class CheckDeviceActivityFromRattletrapCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceActivityFromRattletrapCmp.class);

    public static final String CMP_ID = "checkDeviceActivityFromRattletrapCmp";
    public static final String CMP_NAME = "设备活动是否来自rattletrap";

    /**
     * This value is matched exactly and case-sensitively, so "Rattletrap" or "RATTLETRAP" in
     * "activity_from" gives false.
     */
    public static final String ACTIVITY_FROM_RATTLETRAP = "rattletrap";


    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceActivityFromRattletrapCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        newInputParamsMap.put("activity_request", request);

        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        newInputParamsMap.put("task_lothar_detail", taskLotharDetailDto);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        String from = (String) deviceChain.getInputParamMap().get("activity_from");
        boolean matched = ACTIVITY_FROM_RATTLETRAP.equals(from);

        // The output key is "activity_from_task" here as in the other source checks. Step-map
        // readers see the same key for each check and must tell the checks apart by the entry key.
        newOutputParamsMap.put("activity_from_task",matched);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CheckDeviceActivityFromRattletrapCmp.CMP_ID, newCmpStepMap);
        return matched;

    }
}
