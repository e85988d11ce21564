/*
 * Adds ip and map level (mapZ) from device configuration to each entry of a device status map, as
 * one LiteFlow if-node. processIf validates the request, gets this class's Spring bean and runs it
 * on the chain. run reads statuses from the getDeviceStatusMapByDeviceTypeCmp step and a config
 * map keyed first by device type, then by device name, from getAllDeviceConfigMapCmp. Every status
 * first gets mapZ copied from its z field; only a matched, non-charging device has mapZ
 * overwritten and ip added.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hyjal设备状态增加设备配置信息：ip、mapZ
 */
@LiteflowComponent(id = AddDeviceConfig2HyjalDeviceStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加设备配置信息")
public class AddDeviceConfig2HyjalDeviceStatusMapCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(AddDeviceConfig2HyjalDeviceStatusMapCmp.class);

    /**
     * Used as the LiteFlow component id and as the key under which run records its step in the
     * shared step map.
     */
    public static final String CMP_NAME = "addDeviceConfig2HyjalDeviceStatusMapCmp";

    /**
     * 逻辑判断
     * @return
     * @throws Exception
     */
    @Override
    public boolean processIf() throws Exception {
        // 获取链路id
        String chainId = this.getChainId();
        // 获取请求参数
        Object requestData = this.getRequestData();
        // 检测数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 获取组件
        AddDeviceConfig2HyjalDeviceStatusMapCmp cmp = SpringContextUtil.getBean(AddDeviceConfig2HyjalDeviceStatusMapCmp.class);
        // 组装数据
        return Objects.requireNonNull(cmp).run((RattletrapDeviceChain) requestData);
    }

    /**
     * 执行业务逻辑
     * @param deviceChain 设备链路
     * @return
     * @throws Exception
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception{
        // 当前步骤
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        // 设备名称
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // 获取依赖数据
        Map<String, JSONObject> deviceStatusMap = RattletrapLiteFlowHelper.getDeviceStatusMap(deviceChain.getChainId(), "getDeviceStatusMapByDeviceTypeCmp", deviceChain.getTuskCmpStepMap());
        // 输入参数：设备状态数据
        newInputParamsMap.put("device_status_map", deviceStatusMap);
        // 获取全部设备配置数据
        Map<String, Map<String, DeviceConfig>> allDeviceConfigMap = RattletrapLiteFlowHelper.getAllDeviceConfigMap(deviceChain.getChainId(), "getAllDeviceConfigMapCmp", deviceChain.getTuskCmpStepMap());
        // 输入参数：全部设备配置数据
        newInputParamsMap.put("all_device_config_map", allDeviceConfigMap);
        // 输入参数
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 循环运行
        for(Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()){
            // 设备状态
            JSONObject deviceStatus = entry.getValue();
            // 设备名称
            String deviceName = deviceStatus.getString("deviceName");
            // 设备类型
            String deviceType = deviceStatus.getString("deviceType");
            // 默认数据：地图层级
            deviceStatus.put("mapZ", deviceStatus.getInteger("z"));
            // 无配置或充电桩不追加数据
            if(!allDeviceConfigMap.containsKey(deviceType) || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)){
                // Devices whose deviceType field has no configuration, or whose type is in
                // DeviceTypeEnum.CHARGING_DEVICE_LIST, keep mapZ equal to z and get no ip key.
                continue;
            }

            // 获取设备配置数据
            Map<String, DeviceConfig> deviceConfigMap = allDeviceConfigMap.get(deviceType);
            // 不存在
            if(!deviceConfigMap.containsKey(deviceName)){
                // A configured type that lacks this device name is treated the same way: e.g. a
                // status with z=2 whose name is absent keeps mapZ 2 and no ip.
                continue;
            }
            // 配置数据
            DeviceConfig deviceConfig = deviceConfigMap.get(deviceName);
            // 设置信息
            deviceStatus.put("ip", deviceConfig.getIp());
            // Replaces the z-based default, so a device with z=2 and a config mapZ of 5 ends with
            // mapZ 5 and the config's ip.
            deviceStatus.put("mapZ", deviceConfig.getMapZ());
        }

        // 设置返回参数
        newOutputParamsMap.put("device_status_map", deviceStatusMap);
        // 输出参数
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // 外部上下文
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // Always true once run finishes; the recorded input and output maps point at the same, now
        // updated, status objects.
        return true;
    }

}
