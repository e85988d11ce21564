package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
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
 * Completes a SWITCH-MAP device activity and records the request before and after completion.
 */
@LiteflowComponent(id = PerfectDeviceSwitchMapActivityCmp.CMP_NAME, name = "完善切地图设备活动")
public class PerfectDeviceSwitchMapActivityCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(PerfectDeviceSwitchMapActivityCmp.class);

    public static final String CMP_NAME = "perfectDeviceSwitchMapActivityCmp";

    public static final String CMP_GROUP_NAME = "完善设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Fetched from Spring so run executes on the container-managed instance.
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDeviceSwitchMapActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * Records the incoming activity request and the completed SWITCH-MAP activity under CMP_NAME.
     * Returns true unless a helper throws.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);
        // 处理输入参数声明
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        RattletrapDeviceActivity perfectedActivity = RattletrapLiteFlowHelper.getPerfectedActivity(deviceChain, "SWITCH-MAP", null);
        newInputParamsMap.put("activity_request", RattletrapLiteFlowHelper.getActivityRequest(deviceChain));
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 处理输出参数声明
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The serialize-then-parse round trip stores a separate JSONObject snapshot. Later changes
        // to perfectedActivity do not show up in the step record.
        newOutputParamsMap.put("device_activity",
                JSONObject.parseObject(JSONObject.toJSONString(perfectedActivity)));
        newOutputParamsMap.put("activity_request", perfectedActivity.getRequest());
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }

}
