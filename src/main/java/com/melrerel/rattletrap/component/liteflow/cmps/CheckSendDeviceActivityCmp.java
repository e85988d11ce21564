/*
 * Acts as a LiteFlow if-node that throttles sending a device activity. It lets the chain proceed
 * only when at least ten seconds have passed since the last command was sent for that activity.
 * run stores its step entry first, then loads the common activity and the activity state through
 * the helper. It throws when the interval is too short. Otherwise it adds a JSON copy of the
 * activity to the output map and logs the step.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson2.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 检查设备活动发送时间间隔
 */
@LiteflowComponent(id = CheckSendDeviceActivityCmp.CMP_ID, name = CheckSendDeviceActivityCmp.CMP_NAME)
public class CheckSendDeviceActivityCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(CheckSendDeviceActivityCmp.class);

    public static final String CMP_ID = "checkSendDeviceActivityCmp";
    public static final String CMP_NAME = "检查设备活动发送时间间隔";


    // 【节点判断组件的执行逻辑】
    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 检查设备活动的发送时间间隔
        boolean areaChainResult = Objects.requireNonNull(SpringContextUtil.getBean(CheckSendDeviceActivityCmp.class)).run((RattletrapDeviceChain) requestData);
        return areaChainResult;
    }


    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 设置组件步骤信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将组件步骤信息添加到流程的步骤集合中
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        RattletrapDeviceActivity deviceActivity = RattletrapLiteFlowHelper.getCommonActivity(deviceChain);

        // The state is looked up by device name, device type and activity uid.
        RattletrapDeviceActivityState activityState = RattletrapLiteFlowHelper.getDeviceActivityState(deviceChain.getDeviceName(), deviceChain.getDeviceType(), RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        // Compares the milliseconds since getCmdSendTime with 10 * 1000 = 10000. A command sent
        // 9500 ms ago throws and skips the send, while one sent 10000 ms ago passes.
        if ((DateUtil.currentMilli() - activityState.getCmdSendTime()) < 10 * 1000) {
            throw new Exception("tips: 小于发送时间间隔，跳过发送");
        }

        // Serializing and parsing back with fastjson2 stores a JSONObject built from the activity
        // rather than the activity object itself.
        newOutputParamsMap.put("device_activity", JSONObject.parseObject(JSONObject.toJSONString(deviceActivity)));
        LogUtil.debug(deviceChain.getDeviceName(), "[DEVICE_CHAIN][EXECUTE]: deviceName={} cmpName={} {}",
                deviceChain.getDeviceName(), CMP_NAME, newCmpStepMap);
        // Returns true on every path that does not throw.
        return true;

    }
}
