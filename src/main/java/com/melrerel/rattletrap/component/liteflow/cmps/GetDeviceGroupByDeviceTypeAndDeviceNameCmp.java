/*
 * Looks up the group information for the chain's device with DeviceGroupHelper, using the device
 * type and name, and records it as device_group; the if-node always yields true. processIf checks
 * the request data and calls run on the Spring-managed bean of this class. Unlike the other steps,
 * run reads type and name from the chain's own fields rather than its input param map and does not
 * check them. The record is stored under CMP_ID, while CMP_NAME holds the display name used in the
 * annotation.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.lothar.DeviceGroupHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;
import lombok.extern.slf4j.Slf4j;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * 根据设备类型和设备名称获取对应的设备分组信息
 */
@Slf4j
@LiteflowComponent(id = GetDeviceGroupByDeviceTypeAndDeviceNameCmp.CMP_ID,
        name = GetDeviceGroupByDeviceTypeAndDeviceNameCmp.CMP_NAME)
public class GetDeviceGroupByDeviceTypeAndDeviceNameCmp extends NodeIfComponent {
    /**
     * cmp id
     */
    public static final String CMP_ID = "getDeviceGroupByDeviceTypeAndDeviceNameCmp";

    /**
     * cmp name
     */
    public static final String CMP_NAME = "根据设备类型和设备名称获取设备分组信息";

    /**
     * process
     *
     * @return true / false
     */
    @Override
    public boolean processIf() throws Exception {
        // 当前chain ID
        String chainId = this.getChainId();

        // 每个组件里面有一个this.getRequestData()
        Object requestData = this.getRequestData();

        // 校验数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 调自己的run
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceGroupByDeviceTypeAndDeviceNameCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain deviceChain
     * @return true / false
     */
    public boolean run(RattletrapDeviceChain deviceChain) {
        // 一, 封装输入输出参数
        // 创建设备活动map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 将设备名称放入设备活动map
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 创建输入参数map
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 二 获取输入参数
        // 输入设备类型和设备名称
        newInputParamsMap.put("device_type", deviceChain.getDeviceType());

        // The recorded inputs are the same two values passed to the helper below, so the record
        // shows exactly what was queried.
        newInputParamsMap.put("device_name", deviceChain.getDeviceName());

        // 将输入参数放入设备活动map
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 创建输出参数map
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 三 处理逻辑
        JSONObject deviceGroup = DeviceGroupHelper.
                getDeviceGroupByDeviceTypeAndDeviceName(deviceChain.getDeviceType(), deviceChain.getDeviceName());

        // 四， 赋值输出参数
        // 复制给输出参数map
        newOutputParamsMap.put("device_group", deviceGroup);
        // device_group is stored exactly as the helper returns it, with no check for an empty
        // result.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The key is CMP_ID, so later steps must look up
        // "getDeviceGroupByDeviceTypeAndDeviceNameCmp", not the display name.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // 五, 返回true
        return true;
    }
}
