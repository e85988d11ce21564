/*
 * Builds the CANCEL form of the chain's device activity. Nothing is read beyond the chain itself.
 * getPerfectedActivity is called with the CANCEL action and no additional info. The resulting
 * activity and its request are recorded in output_params under CMP_NAME, and cmp_group_name places
 * the record with the other activity-completing steps.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完善取消设备活动
 */
@LiteflowComponent(id = PerfectDeviceCancelActivityCmp.CMP_NAME, name = "完善取消设备活动")
public class PerfectDeviceCancelActivityCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(PerfectDeviceCancelActivityCmp.class);
    /**
     * componentId
     */
    public final static String CMP_NAME = "perfectDeviceCancelActivityCmp";
    /**
     * The same group label is used by PerfectDeviceChargeActivityCmp, so both step records share
     * one cmp_group_name.
     */
    public final static String CMP_GROUP_NAME = "完善设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDeviceCancelActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);

        // inputParams
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        // outputParams
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // The step record is stored before getPerfectedActivity runs, so the chain's step map
        // already holds this component's entry, without output_params, while that helper works on
        // deviceChain.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        RattletrapDeviceActivity perfectedActivity = RattletrapLiteFlowHelper.getPerfectedActivity(deviceChain,
                DeviceActionEnum.CANCEL.getAction(), null);
        // Serializing and reparsing makes a JSONObject copy of the activity's fields at this
        // moment, so later changes to perfectedActivity do not appear in the record.
        newOutputParamsMap.put("device_activity", JSONObject.parseObject(JSONObject.toJSONString(perfectedActivity)));
        newOutputParamsMap.put("activity_request", perfectedActivity.getRequest());

        newCmpStepMap.put("output_params", newOutputParamsMap);

        // This is the same map instance stored above, so the entry stays in place and now also
        // holds output_params.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
