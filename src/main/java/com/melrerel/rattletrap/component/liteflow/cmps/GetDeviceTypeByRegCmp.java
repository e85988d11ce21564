/*
 * Determines a device's type from its registration data and puts that type where later steps can
 * use it. run reads the JSONObject under device_reg from the chain's input map and asks
 * DeviceRegReqListener for the type. It then writes the type into that same JSONObject, sets it on
 * the chain, and records input and output in the step map under CMP_ID. processIf validates the
 * request data and delegates to run on the Spring bean, which returns true or throws when
 * device_reg is missing.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据注册信息获取设备类型
 */
@LiteflowComponent(id = GetDeviceTypeByRegCmp.CMP_ID, name = GetDeviceTypeByRegCmp.CMP_NAME)
public class GetDeviceTypeByRegCmp extends NodeIfComponent {

    private final static Logger log = LoggerFactory.getLogger(GetDeviceTypeByRegCmp.class);

    /**
     * The step entry is stored under this id, while CMP_NAME is only the display name given to
     * LiteFlow.
     */
    public final static String CMP_ID = "getDeviceTypeByRegCmp";

    public final static String CMP_NAME = "根据注册信息获取设备类型";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        // 获取组件对象的上下文变量
        Object requestData = this.getRequestData();
        // 校验上下文内容是否完整
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 执行当前流程
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceTypeByRegCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * @param deviceChain 上下文内容
     * @return 流程是否执行成功
     * @throws Exception 异常
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 保存cmp的日志信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        /*
         * 获取输入参数
         */
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // A value that is not a JSONObject throws ClassCastException here, and a missing key is
        // turned into an exception by the null check below.
        JSONObject deviceReg = (JSONObject) deviceChain.getInputParamMap().get("device_reg");
        if (null == deviceReg) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceReg is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }
        String deviceType = DeviceRegReqListener.getDeviceTypeByDeviceReg(deviceReg);
        // Modifies the caller's registration object in place, so the device_reg recorded as input
        // already carries deviceType, as does any other holder of that object.
        deviceReg.put("deviceType", deviceType);
        // Setting the type on the chain makes it available to later components through the chain
        // itself, not only through this step's entry.
        deviceChain.setDeviceType(deviceType);
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());
        newInputParamsMap.put("device_reg", deviceReg);
        newCmpStepMap.put("input_params", newInputParamsMap);
        /*
         * 逻辑处理
         */
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newOutputParamsMap.put("device_type", deviceType);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
