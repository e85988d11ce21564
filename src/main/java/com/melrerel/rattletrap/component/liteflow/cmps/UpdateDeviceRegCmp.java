/*
 * Pushes a device registration carried in the chain's input parameters to
 * DeviceRegReqListener.update as a LiteFlow IF node. processIf checks the request data and
 * delegates to run on the Spring bean. run requires the device_reg entry, performs the update, and
 * then records a step entry holding the registration and a log message built from it. It answers
 * true whenever it returns normally.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(id = UpdateDeviceRegCmp.CMP_ID, name = UpdateDeviceRegCmp.CMP_NAME)
public class UpdateDeviceRegCmp extends NodeIfComponent {
    public static final String CMP_ID = "updateDeviceReg";
    public static final String CMP_NAME = "更新注册信息";
    public static final String CMP_DESCRIPTION = "描述";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(UpdateDeviceRegCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // The value must be a fastjson JSONObject; any other type makes this cast throw a
        // ClassCastException.
        JSONObject deviceReg = (JSONObject) deviceChain.getInputParamMap().get("device_reg");
        // A missing entry aborts the node with an exception before anything is updated or
        // recorded.
        if (null == deviceReg) {
            String msg =  String.format("cmpName=%s deviceName=%s deviceReg is nonexistent", CMP_ID, deviceChain.getDeviceName());
            throw new Exception(msg);
        }
        newCmpStepMap.put("device_reg", deviceReg);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        Objects.requireNonNull(SpringContextUtil.getBean(DeviceRegReqListener.class)).update(deviceReg);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        String msg = JSON.toJSONString(deviceReg);
        String logMsg = String.format("[DEVICE_REG][UPDATE]: deviceType=%s deviceName=%s %s", deviceChain.getDeviceType(), deviceChain.getDeviceName(), msg);
        newOutputParamsMap.put("log_msg", logMsg);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The step entry is registered only after the update returned, so a failing update leaves
        // no record for this step in the step map.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);


        return true;
    }
}
