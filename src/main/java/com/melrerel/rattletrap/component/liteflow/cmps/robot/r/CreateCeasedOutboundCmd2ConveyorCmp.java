/*
 * Looks up a general-machine device activity whose name ends in CeasedOutbound and saves it
 * through RattletrapService. process checks the request data and calls run on the Spring bean of
 * this class. run derives the activity name from device_name_with_lhd and fails when no such
 * activity is configured. Otherwise it tags the activity's origin, stores it and records a step
 * under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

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

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @classname CreateCeasedOutboundCmd2ConveyorCmp
 */
@Slf4j
@LiteflowComponent(id = CreateCeasedOutboundCmd2ConveyorCmp.CMP_ID, name = CreateCeasedOutboundCmd2ConveyorCmp.CMP_NAME)
public class CreateCeasedOutboundCmd2ConveyorCmp extends NodeComponent {
    public static final String CMP_ID = "createCeasedOutboundCmd2ConveyorCmp";
    public static final String CMP_NAME = "创建输送线停止出库设备活动";

    /**
     * Appended to the device name to form the activity name that is looked up in the device
     * config.
     */
    private static final String ACTIVITY_NAME_SUFFIX = "CeasedOutbound";

    @Autowired
    private RattletrapService rattletrapService;

    @Override
    public void process() throws Exception {
        String chainId = getChainId();
        Object requestData = getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        Objects.requireNonNull(SpringContextUtil.getBean(CreateCeasedOutboundCmd2ConveyorCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 创建输送线停止出库设备活动
     */
    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // An absent entry becomes the text "null", which then yields a lookup for
        // "nullCeasedOutbound".
        String deviceNameWithLhd = String.valueOf(deviceChain.getInputParamMap().get("device_name_with_lhd"));
        newInputParamsMap.put("device_name_with_lhd", deviceNameWithLhd);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // For a device named X, the activity sought is XCeasedOutbound, under the general-machine
        // device type.
        String activityName = deviceNameWithLhd + ACTIVITY_NAME_SUFFIX;
        RattletrapDeviceActivity deviceActivity = DeviceConfigHelper.getDeviceActivityByName(deviceNameWithLhd, MapDeviceTypeEnum.GENERAL_MACHINE.getKey(), activityName);

        // A missing activity throws with both names in the message, before anything is saved or
        // recorded.
        if (null == deviceActivity) {
            String msg = String.format("deviceName=%s activityName=%s deviceActivity is nonexistent", deviceNameWithLhd, activityName);
            throw new Exception(msg);
        }
        // The map holds the same object, so the origin set below also shows in the recorded
        // output.
        newOutputParamsMap.put("device_activity", deviceActivity);
        // Marks the activity as coming from rattletrap before it is saved.
        deviceActivity.setFrom("rattletrap");
        rattletrapService.saveDeviceActivity(deviceActivity);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
    }
}
