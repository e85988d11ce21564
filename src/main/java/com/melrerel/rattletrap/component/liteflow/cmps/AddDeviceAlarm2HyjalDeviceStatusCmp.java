/*
 * LiteFlow node that adds alarm data to one device status. It reads the status stored by
 * getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp and the alarm array stored by
 * getDeviceAlarmByDeviceNameAndDeviceTypeCmp. The array is written into the status as
 * "alarm_info". process checks the request data and calls run on the Spring bean. run records the
 * step under CMP_NAME in the chain's tusk cmp step map. Within run the status is put into
 * input_params before it gets alarm_info, but both params entries hold the same reference, so both
 * show the alarm.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @fileName：AddDeviceAlarm2HyjalDeviceStatusCmp.java
 * @description：hyjal设备状态增加设备告警信息
 */
@LiteflowComponent(id = AddDeviceAlarm2HyjalDeviceStatusCmp.CMP_NAME, name = "hyjal设备状态增加设备告警信息")
public class AddDeviceAlarm2HyjalDeviceStatusCmp extends NodeComponent {
    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(AddDeviceAlarm2HyjalDeviceStatusCmp.class);

    /**
     * 组件名称
     */
    public static final String CMP_NAME = "addDeviceAlarm2HyjalDeviceStatusCmp";


    /**
     * Plain NodeComponent, not an if-node: run's boolean result is discarded and selects no
     * branch; a non-RattletrapDeviceChain request fails at the cast.
     */
    @Override
    public void process() throws Exception {
        // 获取chainId
        String chainId = this.getChainId();

        // 从slot获取数据对象
        Object requestData = this.getRequestData();

        // 基础检测
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 执行
        Objects.requireNonNull(SpringContextUtil.getBean(AddDeviceAlarm2HyjalDeviceStatusCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * 将设备告警信息写入设备状态
     *
     * @param deviceChain 设备chain数据
     * @return 始终为true
     * @throws Exception 处理异常
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 构建CmpStep对象
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 设置设备名称
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 构建Params对象
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 获取设备状态对象
        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getChainId(),
                "getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp", deviceChain.getTuskCmpStepMap());
        // hash记录设备状态
        newInputParamsMap.put("device_status", deviceStatus);

        // 获取设备报警
        JSONArray deviceAlarmArray = RattletrapLiteFlowHelper.getDeviceAlarmArray(deviceChain.getChainId(),
                "getDeviceAlarmByDeviceNameAndDeviceTypeCmp", deviceChain.getTuskCmpStepMap());
        // hash记录设备告警
        newInputParamsMap.put("device_alarm_array", deviceAlarmArray);

        // 塞入Params到CmpStep
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 记录输出对象集合
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 记录告警信息进设备状态中
        deviceStatus.put("alarm_info", deviceAlarmArray);

        // 记录输出对象
        newOutputParamsMap.put("device_status", deviceStatus);

        // 放入CmpStepMap中
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 新CmpStepMap放到chain组件输入map中，Key=cmpId
        deviceChain.getTuskCmpStepMap().put(AddDeviceAlarm2HyjalDeviceStatusCmp.CMP_NAME, newCmpStepMap);

        // Always true; process ignores this value, so it only matters to other direct callers of
        // run.
        return true;
    }
}
