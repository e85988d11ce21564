/*
 * Acts as a LiteFlow if-node that finds the device configuration for the current chain and records
 * the result in the chain's step map. processIf validates the request and delegates to run on the
 * Spring bean. run reads the area code and data code through the helper. It looks up a config by
 * data code, or by area code only when no data code is present. It throws when nothing is found,
 * so it returns true whenever it completes.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description  检查设备配置是否存在
 */
@LiteflowComponent(id = CheckExistDeviceConfigCmp.CMP_NAME, name = "检查设备配置是否存在")
public class CheckExistDeviceConfigCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(CheckExistDeviceConfigCmp.class);

    public static final String CMP_NAME = "checkExistDeviceConfigCmp";


    // 【节点判断组件的执行逻辑】
    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 执行本组件，检查设备配置
        boolean checkResult = Objects.requireNonNull(SpringContextUtil.getBean(CheckExistDeviceConfigCmp.class)).run((RattletrapDeviceChain) requestData);
        return checkResult;
    }


    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 设置组件步骤信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        String areaCode = RattletrapLiteFlowHelper.getAreaCode(deviceChain);
        String dataCode = RattletrapLiteFlowHelper.getDataCode(deviceChain);
        newInputParamsMap.put("area_code", areaCode);
        newInputParamsMap.put("data_code", dataCode);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        // This stays null when both codes are empty, which leads to the exception below.
        MapDeviceConfig deviceConfig = null;
        // The data code takes priority. When both codes are set, only getOneByData is tried, and
        // the area code is not used as a fallback if that lookup returns null.
        if (StringUtil.isNotEmpty(dataCode)) {
            deviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
        } else if (StringUtil.isNotEmpty(areaCode)) {
            deviceConfig = MapDeviceConfigHelper.getOneByArea(areaCode);
        }

        if (null == deviceConfig) {
            // The message names the code that drove the lookup. It defaults to the area code and
            // is replaced by the data code text whenever a data code is present.
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s areaCode=%s deviceConfig is nonexistent", deviceChain.getChainId(), areaCode);
            if (StringUtil.isNotEmpty(dataCode)) {
                msg = String.format("[DEVICE_CHAIN]: chainId=%s dataCode=%s deviceConfig is nonexistent", deviceChain.getChainId(), dataCode);
            }

            throw new Exception(msg);
        }

        newOutputParamsMap.put("device_config", deviceConfig);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将组件步骤信息添加到流程的步骤集合中
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        return true;

    }
}
