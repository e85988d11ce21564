/*
 * Acts as a LiteFlow if-node that decides whether the current device activity's callback has gone
 * through. The result comes from the stored activity state or from an HTTP callback. run writes a
 * step record into the chain first. It then loads the activity and its state. If the state is
 * already CALLBACK, it returns true without any network call. Otherwise
 * doCallbackDeviceActivity2Lothar posts the activity through LotharHelper. On success it marks the
 * activity CALLBACK and saves it through ExecutingRattletrapDeviceActivityHelper. The boolean
 * result is also stored as callback_success in the step's output params.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.lothar.LotharHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回传Lego是否成功
 *
 */
@LiteflowComponent(id = CallbackLegoLotharDetailCmp.CMP_ID, name = CallbackLegoLotharDetailCmp.CMP_NAME)
public class CallbackLegoLotharDetailCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CallbackLegoLotharDetailCmp.class);

    public static final String CMP_ID = "callbackLegoLotharDetailCmp";
    public static final String CMP_NAME = "回传Lego是否成功";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // The boolean returned by run becomes the if-node's branch decision.
        return Objects.requireNonNull(SpringContextUtil.getBean(CallbackLegoLotharDetailCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The record is put into the chain's step map before any lookup or network call, so it
        // exists even if a later step throws. Output entries added later go into the same map
        // object.
        deviceChain.getTuskCmpStepMap().put(CallbackLegoLotharDetailCmp.CMP_ID, newCmpStepMap);

        // The common activity is loaded up front but is only used when a callback actually has to
        // be sent.
        RattletrapDeviceActivity deviceActivity = RattletrapLiteFlowHelper.getCommonActivity(deviceChain);
        newOutputParamsMap.put("activity_name", deviceChain.getInputParamMap().get("activity_name"));

        // The state is looked up by device name, device type and the activity uid taken from the
        // chain.
        RattletrapDeviceActivityState activityState = RattletrapLiteFlowHelper.getDeviceActivityState(deviceChain.getDeviceName(), deviceChain.getDeviceType(), RattletrapLiteFlowHelper.getActivityUid(deviceChain));
        // Lego已确认完成动作信息，不需要额外回传
        if (TaskStatusLegoEnum.CALLBACK.getStatus().equals(activityState.getStatus())) {
            newOutputParamsMap.put("callback_success", true);
            return true;
        }

        // 回传动作信息到Lothar
        boolean success = this.doCallbackDeviceActivity2Lothar(deviceActivity);
        newOutputParamsMap.put("callback_success", success);
        return success;
    }

    /**
     * 回传动作信息到Lothar
     */
    private boolean doCallbackDeviceActivity2Lothar(RattletrapDeviceActivity deviceActivity) throws Exception {
        // Defaults to false, so a null result or any code other than ResultEnum.SUCCESS gives
        // false without throwing.
        boolean success = false;

        HttpResult result = LotharHelper.callbackDeviceActivity(deviceActivity);
        if (result != null && ResultEnum.SUCCESS.getCode().equals(result.getCode())) {
            success = true;

            // After a successful post, the activity's status is set to CALLBACK and written back
            // through the update call. The status change is logged per device.
            deviceActivity.setStatus(TaskStatusLegoEnum.CALLBACK.getStatus());
            ExecutingRattletrapDeviceActivityHelper.update(deviceActivity);
            LogUtil.debug(deviceActivity.getDeviceName(), "[DEVICE_ACTIVITY][CALLBACK]: deviceName={} uid={} {}",
                    deviceActivity.getDeviceName(), deviceActivity.getUid(), deviceActivity);
        }

        return success;
    }

}
