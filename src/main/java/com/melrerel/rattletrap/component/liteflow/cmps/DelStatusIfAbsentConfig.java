/*
 * Checks whether a device has configuration and deletes its stored status when it has none, as a
 * LiteFlow if-node. run looks up the DeviceConfig by name and type and, for charging device types,
 * retries with the type left null. For a device whose type is not an AGV type and that has no
 * config, it deletes the device status through DeviceStatusReqListener. run returns false only in
 * that deletion case, and that value becomes the if-node's result. The step, including the config
 * found or null, is recorded under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
@LiteflowComponent(
        id = DelStatusIfAbsentConfig.CMP_NAME,
        name = "缺少配置删除状态"
)
public class DelStatusIfAbsentConfig extends NodeIfComponent {

    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    /**
     * LiteFlow id and key of this node's entry in the step map.
     */
    public static final String CMP_NAME = "delStatusIfAbsentConfig";

    @Override
    public boolean processIf() throws Exception {
        String chainId = getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(DelStatusIfAbsentConfig.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Cases: an AGV type with no config gives true and nothing is deleted; a non-AGV type with
     * config gives true; a charging type found only by the name lookup gives true; a non-AGV type
     * with no config deletes the status and gives false.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 标记: 设备 & 类型
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        newCmpStepMap.put("device_name", deviceName);
        newCmpStepMap.put("device_type", deviceType);

        // 记录输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // input_params is recorded as an empty map.
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 记录输出结果
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceName, deviceType);
        // The second lookup runs only for charging types, and only when the lookup by name and
        // type found nothing.
        if (null == deviceConfig && DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            // 充电设备按设备名再查一次配置
            deviceConfig = DeviceConfigHelper.getOne(deviceName, null);
        }
        // Defaults to true, so every path except the deletion branch reports the config as
        // present.
        boolean deviceExistConfig = true;
        // 非 AGV 设备且配置不存在时删除设备状态
        if (!DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType) && Objects.isNull(deviceConfig)) {
            deviceExistConfig = false;
            // The delete runs before the step is recorded; if it throws, no step entry is written
            // and the exception propagates.
            deviceStatusReqListener.delete(deviceName, deviceType);
            LogUtil.debug(deviceName, "[DEVICE_STATUS][DELETE]: deviceConfig is absent, delete device status");
        }

        // device_config is recorded as null whenever no config was found, including for AGV
        // devices that kept their status.
        newOutputParamsMap.put("device_config", deviceConfig);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        return deviceExistConfig;
    }

}
