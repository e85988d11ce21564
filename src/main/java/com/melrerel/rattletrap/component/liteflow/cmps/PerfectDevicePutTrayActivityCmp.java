/*
 * LiteFlow IF node that completes a put-tray device activity for the device chain in the request
 * data and records the step on that chain. processIf checks the request data and hands it to run
 * on the Spring-managed bean of this class. run loads the task detail, reads the activity request,
 * builds additional info from the detail, gets the perfected activity for the PUT_TRAY action, and
 * writes one step record into the chain's tusk step map. The node returns true whenever run
 * finishes normally, so the IF branch is then followed.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Name: PerfectDevicePutTrayActivityCmp
 * </p>
 * <p>
 * Description: 完善放货设备活动
 * </p>
 *
 */
@LiteflowComponent(id = PerfectDevicePutTrayActivityCmp.CMP_NAME, name = "完善放货设备活动")
public class PerfectDevicePutTrayActivityCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(PerfectDevicePutTrayActivityCmp.class);

    public static final String CMP_NAME = "perfectDevicePutTrayActivityCmp";

    public static final String CMP_GROUP_NAME = "完善设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // Uses the bean held in the Spring context, not this instance. A null lookup raises a
        // NullPointerException, and the cast assumes the checked data is a RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDevicePutTrayActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // A LinkedHashMap keeps the record's keys in insertion order: device_name, cmp_group_name,
        // input_params, output_params.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        // Checked before anything else uses it, because getAdditionalInfo below is built from this
        // detail.
        Assert.notNull(taskLotharDetailDto, "taskLotharDetailDto is nonexistent");
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        newInputParamsMap.put("activity_request", request);
        // The whole detail object goes into input_params beside the request.
        newInputParamsMap.put("task_lothar_detail", taskLotharDetailDto);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        JSONObject additionalInfo = RattletrapLiteFlowHelper.getAdditionalInfo(deviceChain, taskLotharDetailDto);
        RattletrapDeviceActivity perfectedActivity = RattletrapLiteFlowHelper.getPerfectedActivity(deviceChain,
                DeviceActionEnum.PUT_TRAY.getAction(), additionalInfo);
        // The fastjson round-trip stores a new JSONObject of the activity's serialized fields
        // rather than the activity object.
        newOutputParamsMap.put("device_activity", JSONObject.parseObject(JSONObject.toJSONString(perfectedActivity)));
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stored under CMP_NAME, so a later run on the same chain puts a new record under that
        // key.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        return true;
    }

}
