/*
 * Turns a roller pick or drop request into a saved conveyor device activity. process checks the
 * chain's request data and hands it to run on the Spring-held instance of this class. run reads
 * device_name_with_lhd, lhd_action and conveyor_status from the chain's input map, finds the
 * configured general-machine activity named after the device plus a direction suffix, and saves it
 * through RattletrapService. It then records its inputs and outputs under CMP_ID in the chain's
 * step map. conveyor_status is one of the entries GetConveyorStatusByDeviceNameCmp writes into the
 * input map.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.MapDeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.service.RattletrapService;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 创建输送线设备活动
 */
@LiteflowComponent(id = CreateConveyorActivityCmp.CMP_ID, name = CreateConveyorActivityCmp.CMP_NAME)
public class CreateConveyorActivityCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(CreateConveyorActivityCmp.class);
    public static final String CMP_ID = "createConveyorActivityCmp";
    public static final String CMP_NAME = "创建输送线设备活动";
    private static final String INBOUND_ACTIVITY_NAME_SUFFIX = "Inbound";
    private static final String OUTBOUND_ACTIVITY_NAME_SUFFIX = "Outbound";

    @Autowired
    private RattletrapService rattletrapService;

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run is called on the instance held by the Spring context, not on this object, and
        // requireNonNull fails fast if the context has none. The cast throws ClassCastException if
        // the request data is not a RattletrapDeviceChain.
        Objects.requireNonNull(SpringContextUtil.getBean(CreateConveyorActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // String.valueOf turns a missing key into the text "null" instead of throwing, and that
        // text then flows into the activity name below.
        String deviceNameWithLhd = String.valueOf(deviceChain.getInputParamMap().get("device_name_with_lhd"));
        newInputParamsMap.put("device_name_with_lhd", deviceNameWithLhd);
        String lhdAction = String.valueOf(deviceChain.getInputParamMap().get("lhd_action"));
        newInputParamsMap.put("lhd_action", lhdAction);

        String activityNameSuffix;
        // 辊筒取货对应输送线出库活动，放货对应入库活动
        if (StringUtil.isEquals("ROLLER-PICK", lhdAction)) {
            activityNameSuffix = OUTBOUND_ACTIVITY_NAME_SUFFIX;
        } else if (StringUtil.isEquals("ROLLER-DROP", lhdAction)) {
            activityNameSuffix = INBOUND_ACTIVITY_NAME_SUFFIX;
        } else {
            // Any other action stops the step, including a missing one, which arrives here as the
            // text "null".
            String msg = String.format("lhdAction=%s mismatch", lhdAction);
            throw new Exception(msg);
        }

        // For example, device "C1L2" with ROLLER-PICK gives "C1L2Outbound", and with ROLLER-DROP
        // gives "C1L2Inbound".
        String activityName = deviceNameWithLhd + activityNameSuffix;
        // The lookup always uses the general-machine type, whatever the chain's own device type
        // is.
        RattletrapDeviceActivity deviceActivity = DeviceConfigHelper.getDeviceActivityByName(deviceNameWithLhd, MapDeviceTypeEnum.GENERAL_MACHINE.getKey(), activityName);
        if (null == deviceActivity) {
            String msg = String.format("deviceName=%s activityName=%s deviceActivity is nonexistent", deviceNameWithLhd, activityName);
            throw new Exception(msg);
        }
        // An activity that exists but has an empty response is rejected as well, so only
        // activities with a response reach the save.
        if (StringUtil.isEmpty(deviceActivity.getResponse())) {
            String msg = String.format("deviceName=%s activityName=%s deviceActivity's response is nonexistent", deviceNameWithLhd, activityName);
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_activity", deviceActivity);
        // A missing key yields null, which is stored as is; a value of any other type throws
        // ClassCastException.
        JSONObject conveyorStatus = (JSONObject) deviceChain.getInputParamMap().get("conveyor_status");
        newInputParamsMap.put("conveyor_status", conveyorStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        /** 创建移位机的上下料设备活动
         1、deviceName：移位机+LHD组合名称，
         2、deviceType：general_machine
         */
        deviceActivity.setFrom("rattletrap");
        // The same activity object is already stored under input_params, so the from value set
        // above also shows in the recorded input.
        rattletrapService.saveDeviceActivity(deviceActivity);

        newOutputParamsMap.put("device_activity", deviceActivity);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The step record is written only after the save returns, so a failed save leaves no entry
        // for this component.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
    }
}
