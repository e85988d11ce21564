/*
 * Prepares the chain's common device activity by laying the device's current status over its
 * request. The activity comes from getCommonActivity, and its request string is parsed to JSON. It
 * is updated from the status DeviceStatusReqListener holds for this device name and type, when one
 * exists, and then written back. The step records the updated request, the status (possibly null)
 * and a copy of the activity, while input_params stays empty.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完善普通设备活动
 */
@LiteflowComponent(id = PerfectDeviceCommonActivityCmp.CMP_NAME, name = "完善设备活动")
public class PerfectDeviceCommonActivityCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(PerfectDeviceCommonActivityCmp.class);
    /**
     * componentId
     */
    public final static String CMP_NAME = "perfectDeviceCommonActivityCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDeviceCommonActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        RattletrapDeviceActivity deviceActivity = RattletrapLiteFlowHelper.getCommonActivity(deviceChain);

        // 更新deviceActivity的request
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest());
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceChain.getDeviceName(), deviceChain.getDeviceType());
        // With no stored status, the request goes back into the activity unchanged apart from
        // being re-serialized.
        if (deviceStatus != null) {
            DeviceStatusReqListener.getValueFromStatus(request, deviceStatus);
        }
        // setRequest must follow the status merge; otherwise the activity would keep the old
        // request string.
        deviceActivity.setRequest(request.toJSONString());

        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newOutputParamsMap.put("activity_request", request);
        // device_status is null when no status is stored for this device.
        newOutputParamsMap.put("device_status", deviceStatus);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stored before device_activity is added, but it is the same map instance, so the later
        // put still shows in the chain's record.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // The copy is taken after setRequest, so it carries the request with the status values
        // merged in.
        newOutputParamsMap.put("device_activity", JSONObject.parseObject(JSONObject.toJSONString(
                deviceActivity)));

        return true;
    }
}
