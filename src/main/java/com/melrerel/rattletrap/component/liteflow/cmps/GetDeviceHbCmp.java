/*
 * Fetches the heartbeat JSON of the chain's device and records it as device_hb; the if-node always
 * yields true when run returns. processIf checks the request data and calls run on the
 * Spring-managed bean of this class. Devices in the AGV or charging type lists are looked up by
 * name and type. All other types are looked up again by the device ID from their device config,
 * and that result replaces the first. The recorded input_params map stays empty, because name and
 * type come from the chain's own fields.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;
import lombok.extern.slf4j.Slf4j;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * 获取设备心跳
 */
@Slf4j
@LiteflowComponent(id = GetDeviceHbCmp.CMP_NAME, name = "获取设备心跳")
public class GetDeviceHbCmp extends NodeIfComponent {
    /**
     * cmp id
     */
    public static final String CMP_NAME = "getDeviceHbCmp";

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
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceHbCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain deviceChain
     * @return true / false
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 一, 封装输入输出参数
        // 创建设备活动map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 将设备名称放入设备活动map
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 创建输入参数map
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 将输入参数放入设备活动map
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 创建输出参数map
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 三 处理逻辑
        JSONObject deviceHb = DeviceHbReqListener.getOne(deviceChain.getDeviceName(), deviceChain.getDeviceType());

        // 非AGV且非充电设备按设备ID取心跳
        if (!DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceChain.getDeviceType()) &&
                !DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceChain.getDeviceType())) {

            // This branch only runs for types in neither list, and the device config supplies the
            // ID for the lookup below.
            DeviceConfig deviceConfig = RattletrapLiteFlowHelper.
                    getDeviceConfig(deviceChain.getDeviceType(), deviceChain.getDeviceName());

            // The name-and-type result fetched above is overwritten, so for these types only the
            // ID lookup counts. For a type in the AGV list, the first result is kept.
            deviceHb = DeviceHbReqListener.getOneByDeviceId(deviceConfig.getDeviceId());
        }

        // 四， 赋值输出参数
        newOutputParamsMap.put("device_hb", deviceHb);
        // device_hb is stored as returned, with no check for a missing heartbeat.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 五, 返回true
        return true;
    }
}
