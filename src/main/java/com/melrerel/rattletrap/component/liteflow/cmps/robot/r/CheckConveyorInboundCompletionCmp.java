/*
 * Decides, as a LiteFlow IF node, whether the conveyor named by device_name_with_lhd reports its
 * inbound transfer as complete. processIf validates the request data and passes the device chain
 * to run on this class's Spring bean. run appends a fixed suffix to the device name, loads the
 * matching activity's configured response, and lets JsonParseUtil.complete compare it with the
 * conveyor_status object from the input map. The inputs and the outcome go into the chain's step
 * map under CMP_ID, and the outcome is returned.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.MapDeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输送线是否入库成功
 */
@LiteflowComponent(id = CheckConveyorInboundCompletionCmp.CMP_ID, name = CheckConveyorInboundCompletionCmp.CMP_NAME)
public class CheckConveyorInboundCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckConveyorInboundCompletionCmp.class);
    public static final String CMP_ID = "checkConveyorInboundCompletionCmp";
    public static final String CMP_NAME = "输送线是否入库成功";
    /**
     * Appended to the device name without a separator to form the activity name.
     */
    private static final String ACTIVITY_NAME_SUFFIX = "CheckInboundCompletion";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Runs on the Spring bean. requireNonNull throws if no bean is returned, and the cast
        // fails for request data of another type.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckConveyorInboundCompletionCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain 数据对象
     * @return 状态
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 输入参数有：deviceNameWithLhd
        String deviceNameWithLhd = String.valueOf(deviceChain.getInputParamMap().get("device_name_with_lhd"));
        newInputParamsMap.put("device_name_with_lhd", deviceNameWithLhd);

        // 查询设备检查入库是否完成的活动及其响应
        String activityName = deviceNameWithLhd + ACTIVITY_NAME_SUFFIX;
        RattletrapDeviceActivity deviceActivity = DeviceConfigHelper.getDeviceActivityByName(deviceNameWithLhd, MapDeviceTypeEnum.GENERAL_MACHINE.getKey(), activityName);

        // 如果没有活动，抛出异常
        if(null == deviceActivity) {
            String msg = String.format("deviceName=%s activityName=%s deviceActivity is nonexistent", deviceNameWithLhd, activityName);
            throw new Exception(msg);
        }

        // 如果没有响应，抛出异常
        if(StringUtil.isEmpty(deviceActivity.getResponse())) {
            String msg = String.format("deviceName=%s activityName=%s deviceActivity's response is nonexistent", deviceNameWithLhd, activityName);
            throw new Exception(msg);
        }
        newInputParamsMap.put("device_activity", deviceActivity);

        // The cast throws ClassCastException if the value is not a fastjson JSONObject. A missing
        // entry is passed on as null.
        JSONObject conveyorStatus = (JSONObject) deviceChain.getInputParamMap().get("conveyor_status");
        newInputParamsMap.put("conveyor_status", conveyorStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 输出参数：activityCompleted
        boolean completed = JsonParseUtil.complete(conveyorStatus, JSON.parseObject(deviceActivity.getResponse()));
        newOutputParamsMap.put("activity_completed", completed);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 记录参数
        deviceChain.getTuskCmpStepMap().put(CheckConveyorInboundCompletionCmp.CMP_ID, newCmpStepMap);

        return completed;
    }

}
