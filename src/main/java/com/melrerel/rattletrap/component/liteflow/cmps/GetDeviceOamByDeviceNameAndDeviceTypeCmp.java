/*
 * Looks up operations and maintenance data for one device by the device_name and device_type input
 * parameters, and records it for the chain. processIf validates the LiteFlow request data and
 * passes the RattletrapDeviceChain to run on the Spring bean of this class. run checks both inputs
 * and fetches the record from the deviceOamReqListener bean. It then writes a step entry holding
 * device_name, input_params and output_params into the chain's step map under CMP_NAME. Failures
 * surface only as exceptions, so the branch result is true whenever run returns.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据设备名称和设备类型获取设备运维信息, 不存在时输出空对象
 */

@SuppressWarnings("all")
@LiteflowComponent(id = GetDeviceOamByDeviceNameAndDeviceTypeCmp.CMP_NAME, name = "根据设备名称和设备类型获取设备运维信息")
public class GetDeviceOamByDeviceNameAndDeviceTypeCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetDeviceOamByDeviceNameAndDeviceTypeCmp.class);

    /**
     * This value is both the LiteFlow component id and the key of this component's step entry, so
     * renaming it changes both.
     */
    public static final String CMP_NAME = "getDeviceOamByDeviceNameAndDeviceTypeCmp";

    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // The cast assumes checkRequestData has accepted the data; a ClassCastException is thrown
        // otherwise, and requireNonNull turns a missing bean into a NullPointerException rather
        // than a false branch.
        return Objects
            .requireNonNull(SpringContextUtil.getBean(GetDeviceOamByDeviceNameAndDeviceTypeCmp.class))
            .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        //变量步骤Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        //入参
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // Objects.toString maps a missing key to "", so an absent name and a blank name both reach
        // the exception below.
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        if (StringUtil.isEmpty(deviceName)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceName is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_name", deviceName);
        String deviceType = Objects.toString(deviceChain.getInputParamMap().get("device_type"), "");
        if (StringUtil.isEmpty(deviceType)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceType is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_type", deviceType);
        newCmpStepMap.put("input_params", newInputParamsMap);
        //出参
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        DeviceOamReqListener deviceOamReqListener = (DeviceOamReqListener) SpringContextUtil.getBean("deviceOamReqListener");

        // A null from the listener is replaced by an empty JSONObject, so a device with no record
        // yields {} as device_oam instead of an error.
        JSONObject deviceOam = deviceOamReqListener.getOne(deviceName, deviceType);
        if (null == deviceOam) {
            deviceOam = new JSONObject();
        }
        newOutputParamsMap.put("device_oam", deviceOam);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        //输出当前链路每个组件的入参与出参
        deviceChain.getTuskCmpStepMap().put(GetDeviceOamByDeviceNameAndDeviceTypeCmp.CMP_NAME, newCmpStepMap);

        // The step entry exists only when this line is reached; an exception above leaves no entry
        // for this component.
        return true;
    }
}
