/*
 * Runs one configured device activity for a device chain and is exposed to LiteFlow scripts as
 * "deviceActivityContext". run checks the parameter's type and calls back in through the
 * Spring-managed bean. doDeviceActivity then resolves the activity, which may be an
 * elevator-specific one that replaces the configured activity. It runs the timeout component and
 * executes a fresh "doDeviceActivityChain" through the LiteFlow service. The step results go into
 * the caller's step map, and it returns whether the activity's command sequence is complete, also
 * writing that flag onto the caller's chain.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.cmps.alarmReport.produce.TimeoutCmp;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.LiteFlowActivityConfigHelper;
import com.yomahub.liteflow.script.annotation.ScriptBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 组件:设备组
 **/
@Component
@ScriptBean(name = "deviceActivityContext")
public class DeviceActivityContext {

    private static final Logger log = LoggerFactory.getLogger(DeviceActivityContext.class);

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Autowired
    private TimeoutCmp timeoutCmp;

    /**
     * Throws a plain Exception for any param that is not a RattletrapDeviceChain, null included,
     * since instanceof is false for null; every exception is logged and rethrown unchanged.
     */
    public boolean run(String deviceActivityUid, Object param) throws Exception {
        try {
            if (!(param instanceof RattletrapDeviceChain)) {
                String msg = "[DEVICE_CHAIN]: requestData is not instance of RattletrapDeviceChain";
                throw new Exception(msg);
            }
            RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) param;
            // Calls doDeviceActivity on the bean fetched from the Spring context rather than on
            // this, so the call passes through any container proxy around the bean; requireNonNull
            // throws if the lookup yields null.
            return Objects.requireNonNull(SpringContextUtil.getBean(DeviceActivityContext.class)).doDeviceActivity(deviceActivityUid, deviceChain);
        } catch (Exception e) {
            LoggerUtil.logError("run", e);
            throw e;
        }
    }

    /**
     * Throws when no activity configuration exists for the uid; otherwise works on the executing
     * activity chosen by ElevatorFlowHelper.
     */
    public boolean doDeviceActivity(String deviceActivityUid, RattletrapDeviceChain deviceChain) throws Exception {
        String chainId = deviceChain.getChainId();
        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        RattletrapDeviceActivity configDeviceActivity = LiteFlowActivityConfigHelper.getOne(deviceActivityUid);
        if (null == configDeviceActivity) {
            String msg = String.format("chainId=%s deviceName=%s deviceType=%s uid=%s设备活动配置不存在，请检查配置", chainId, deviceName, deviceType, deviceActivityUid);
            throw new Exception(msg);
        }

        // 根据配置获取、校验设备活动
        String from = "merlinArea";
        // When the helper returns an activity with a different uid, that uid is passed on
        // downstream and from is cleared to empty, which the close-door check near the end depends
        // on.
        RattletrapDeviceActivity executingActivity = ElevatorFlowHelper.getExecutingActivity4Elevator(deviceChain, configDeviceActivity);
        log.debug("[AREA_CHAIN][ACTIVITY]: areaCode={} executingActivity={} ", RattletrapLiteFlowHelper.getAreaCode(deviceChain), executingActivity);
        if (!StringUtil.equals(configDeviceActivity.getUid(), executingActivity.getUid())) {
            deviceActivityUid = executingActivity.getUid();
            from = "";
        }
        // From here on, the name, request, response, protocol and timeout all come from the
        // executing activity, not the one originally configured.
        configDeviceActivity = executingActivity;

        // Both entries are written into the caller's own input map before timeoutCmp.run receives
        // that same chain.
        deviceChain.getInputParamMap().put("activity_name", configDeviceActivity.getName());
        deviceChain.getInputParamMap().put("activity_execution_timeout", configDeviceActivity.getExecutionTimeout());
        timeoutCmp.run(deviceChain);

        // 构造执行链
        RattletrapDeviceChain rattletrapDeviceChain = new RattletrapDeviceChain();
        // A new chain with a fixed id but the caller's device name and type; robots and cmd_seq
        // are read from the caller's chain, not from this one.
        rattletrapDeviceChain.setChainId("doDeviceActivityChain");
        rattletrapDeviceChain.setDeviceName(deviceName);
        rattletrapDeviceChain.setDeviceType(deviceType);
        Map<String, Object> inputParamMap = rattletrapDeviceChain.getInputParamMap();
        inputParamMap.put("robots", JSONObject.toJSON(RattletrapLiteFlowHelper.getActivityRobots(deviceChain)));
        inputParamMap.put("activity_name", configDeviceActivity.getName());
        inputParamMap.put("cmd_seq", RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain));
        inputParamMap.put("activity_from", from);
        // Holds the executing activity's uid when it was swapped, otherwise the uid passed in.
        inputParamMap.put("activity_uid", deviceActivityUid);
        inputParamMap.put("activity_request", configDeviceActivity.getRequest());
        inputParamMap.put("activity_response", configDeviceActivity.getResponse());
        inputParamMap.put("activity_protocol", configDeviceActivity.getProtocol());
        inputParamMap.put("device_activity", configDeviceActivity);

        log.debug("[AREA_CHAIN][DEVICE_CHAIN]: areaCode={} {}", RattletrapLiteFlowHelper.getAreaCode(deviceChain), rattletrapDeviceChain);
        // Each element of the result list is one executed step's JSON result, stored below as
        // chain_cmp_step_list.
        List<JSONObject> resList = rattletrapLiteFlowService.executeBusiness(rattletrapDeviceChain);

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newOutputParamsMap.put("activity_name", configDeviceActivity.getName());
        newOutputParamsMap.put("device_name", deviceChain.getDeviceName());
        newOutputParamsMap.put("activity_request", configDeviceActivity.getRequest());
        newOutputParamsMap.put("activity_response", configDeviceActivity.getResponse());
        newOutputParamsMap.put("chain_cmp_step_list", resList);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Stores {output_params: {...}} in the caller's step map under the executing activity's
        // uid; a later run of the same uid replaces the earlier entry.
        deviceChain.getTuskCmpStepMap().put(configDeviceActivity.getUid(), newCmpStepMap);
        log.debug( "[AREA_CHAIN][EXECUTE]: chainId={} cmpName={} {}", chainId, configDeviceActivity.getName(), newCmpStepMap);

        // Returns false without checking completion or setting activityFinish only when all three
        // hold: the activity was swapped (from is empty), it does not release control, and it is a
        // close-door-out-of-elevator activity.
        if (!ElevatorFlowHelper.isReleaseControl(deviceType, configDeviceActivity) && StringUtil.isEmpty(from) && ElevatorFlowHelper.IsCloseDoorOutEle(deviceType, configDeviceActivity)) {
            return false;
        }

        // State is looked up by the new chain's device name, type and activity_uid, while cmd_seq
        // comes from the caller's chain; checkCompletion combines the two.
        RattletrapDeviceActivityState activityState = RattletrapLiteFlowHelper.getDeviceActivityState(rattletrapDeviceChain.getDeviceName(), rattletrapDeviceChain.getDeviceType(), RattletrapLiteFlowHelper.getActivityUid(rattletrapDeviceChain));
        boolean complete = RattletrapDeviceActivityStateHelper.checkCompletion(activityState, RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain));
        // The caller's chain carries the completion flag for later steps as well as receiving the
        // return value.
        deviceChain.setActivityFinish(complete);
        return complete;
    }
}
