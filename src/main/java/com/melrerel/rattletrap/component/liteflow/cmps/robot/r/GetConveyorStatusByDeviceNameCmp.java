/*
 * A LiteFlow if-node that fetches the live status of the conveyor named by device_name_with_lhd
 * and passes it on. processIf checks the request data and delegates to run on the Spring-held
 * instance. run reads the name from the input map, asks DeviceStatusReqListener for its
 * general-machine status, and records both in the step map under CMP_ID. It also writes the name
 * and status back into the input map, where CreateConveyorActivityCmp reads conveyor_status.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.MapDeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据设备名称获取输送线状态
 */
@LiteflowComponent(id = GetConveyorStatusByDeviceNameCmp.CMP_ID, name = GetConveyorStatusByDeviceNameCmp.CMP_NAME)
public class GetConveyorStatusByDeviceNameCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetConveyorStatusByDeviceNameCmp.class);
    public static final String CMP_ID = "getConveyorStatusByDeviceNameCmp";
    public static final String CMP_NAME = "根据设备名称获取输送线状态";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run's boolean becomes the result of this if-node.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetConveyorStatusByDeviceNameCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain chain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", chain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // A direct cast is used here, so a missing key stays null for the emptiness check below,
        // and a non-String value throws ClassCastException.
        String deviceNameWithLhd = (String) chain.getInputParamMap().get("device_name_with_lhd");
        if (StringUtil.isEmpty(deviceNameWithLhd)) {
            throw new Exception("deviceNameWithLhd is nonexistent");
        }
        newInputParamsMap.put("device_name_with_lhd", deviceNameWithLhd);

        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The status is looked up by name with the general-machine type, and the lookup returning
        // null is treated as an unknown conveyor.
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceNameWithLhd, MapDeviceTypeEnum.GENERAL_MACHINE.getKey());
        if (null == deviceStatus) {
            String msg = String.format("deviceName=%s deviceStatus is nonexistent", deviceNameWithLhd);
            throw new Exception(msg);
        }
        newOutputParamsMap.put("conveyor_status", deviceStatus);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        chain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // Putting the name back stores the value just read, while conveyor_status is a new entry
        // for later nodes.
        chain.getInputParamMap().put("device_name_with_lhd", deviceNameWithLhd);
        chain.getInputParamMap().put("conveyor_status", deviceStatus);
        // Every path that does not throw returns true, so failures surface as exceptions and never
        // as a false branch.
        return true;
    }
}
