/*
 * Copies the path from a device's activity request onto that device's status, as one LiteFlow
 * if-node. processIf validates the request, gets this class's Spring bean and runs it on the
 * chain. run reads the status from getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp
 * and the activity from getPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp in the shared step
 * map. It sets path only when the activity and its request object both exist, and records the step
 * under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hyjal设备状态增加路径信息
 */
@LiteflowComponent(id = AddDevicePath2HyjalDeviceStatusCmp.CMP_NAME, name = "hyjal设备状态增加设备路径信息")
public class AddDevicePath2HyjalDeviceStatusCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(AddDevicePath2HyjalDeviceStatusCmp.class);

    /**
     * Used as the LiteFlow component id and as the key under which run stores its step record in
     * the shared step map.
     */
    public static final String CMP_NAME = "addDevicePath2HyjalDeviceStatusCmp";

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
        AddDevicePath2HyjalDeviceStatusCmp cmp = SpringContextUtil.getBean(AddDevicePath2HyjalDeviceStatusCmp.class);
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
        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getChainId(), "getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp", deviceChain.getTuskCmpStepMap());
        // 输入参数：设备状态
        newInputParamsMap.put("device_status", deviceStatus);
        // 获取依赖数据
        JSONObject deviceActivity = RattletrapLiteFlowHelper.getDeviceActivity(deviceChain.getChainId(), "getPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp", deviceChain.getTuskCmpStepMap());
        // 输入参数：设备活动数据
        newInputParamsMap.put("device_activity", deviceActivity);
        // 输入参数
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 存在请求数据
        if(null != deviceActivity && null != deviceActivity.getJSONObject("request")){
            // 设置信息
            deviceStatus.put("path", deviceActivity.getJSONObject("request").get("path"));
        }

        // 设置返回参数
        newOutputParamsMap.put("device_status", deviceStatus);
        // 输出参数
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // 外部上下文
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // When the activity or its request is null, the status passes on without any path change;
        // when the request exists but lacks path, path is set to null. The result is always true
        // once run finishes.
        return true;
    }

}
