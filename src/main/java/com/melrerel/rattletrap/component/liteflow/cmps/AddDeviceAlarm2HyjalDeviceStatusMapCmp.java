/*
 * Copies each device's alarm list into its status record, as one LiteFlow if-node in a device
 * chain. processIf checks the request data, gets this class's Spring bean and calls run with the
 * request cast to RattletrapDeviceChain. run reads the status map stored by the
 * getDeviceStatusMapByDeviceTypeCmp step and the alarm map stored by getAllDeviceAlarmMapCmp from
 * the chain's shared step map, so both steps must run earlier in the same chain. It changes the
 * status objects in place and records its inputs and outputs in that step map under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
 * hyjal设备状态增加设备告警信息
 */
@LiteflowComponent(id = AddDeviceAlarm2HyjalDeviceStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加设备告警信息")
public class AddDeviceAlarm2HyjalDeviceStatusMapCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(AddDeviceAlarm2HyjalDeviceStatusMapCmp.class);

    /**
     * Serves both as the LiteFlow component id and as the key under which run stores its step
     * record, so any later step reading this output must use the same string.
     */
    public static final String CMP_NAME = "addDeviceAlarm2HyjalDeviceStatusMapCmp";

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
        AddDeviceAlarm2HyjalDeviceStatusMapCmp cmp = SpringContextUtil.getBean(AddDeviceAlarm2HyjalDeviceStatusMapCmp.class);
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
        // 获取全部设备告警数据
        Map<String, JSONObject> allDeviceAlarmMap = RattletrapLiteFlowHelper.getAllDeviceAlarmMap(deviceChain.getChainId(), "getAllDeviceAlarmMapCmp", deviceChain.getTuskCmpStepMap());
        // 输入参数：全部设备告警数据
        newInputParamsMap.put("all_device_alarm_map", allDeviceAlarmMap);
        // 输入参数
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 循环运行
        for(Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()){
            // 设备状态
            JSONObject deviceStatus = entry.getValue();
            // The alarm map is looked up by the deviceName field inside the status object, not by
            // the outer map key; e.g. a status whose deviceName is X gets the alarm_info of the
            // alarm record stored under X.
            String deviceName = deviceStatus.getString("deviceName");

            // Starts as an empty array so a device with no alarm record still gets an alarm_info
            // key holding [] rather than no key at all.
            JSONArray alarm_info = new JSONArray();
            // 存在记录
            if(allDeviceAlarmMap.containsKey(deviceName)){
                // If the matching record has no alarm_info key, fastjson's getJSONArray returns
                // null and the status then gets a null alarm_info instead of the empty default.
                JSONObject deviceAlarm = allDeviceAlarmMap.get(deviceName);
                // 获取告警信息
                alarm_info = deviceAlarm.getJSONArray("alarm_info");
            }

            // 设置信息
            deviceStatus.put("alarm_info", alarm_info);
        }

        // 设置返回参数
        newOutputParamsMap.put("device_status_map", deviceStatusMap);
        // 输出参数
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // 外部上下文
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // Returns true on every path that does not throw, so the if-node's result is always true
        // once run completes; input_params and output_params hold the same map, so both show the
        // updated statuses.
        return true;
    }

}
