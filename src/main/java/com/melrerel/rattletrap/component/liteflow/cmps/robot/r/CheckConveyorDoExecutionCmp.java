/*
 * Decides, as a LiteFlow IF node, whether a conveyor is currently running the transfer that
 * matches the roller's action. processIf validates the request data and hands the device chain to
 * run on this class's Spring bean. run maps lhd_action to either the outbound or the inbound
 * execution-check activity of the device named by device_name_with_lhd, and loads that activity's
 * configured response. JsonParseUtil.complete compares the response with conveyor_status. The
 * inputs and the resulting executing flag are recorded in the chain's step map under CMP_ID, and
 * the flag is returned.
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
 * 输送线是否运行中
 */
@LiteflowComponent(id = CheckConveyorDoExecutionCmp.CMP_ID, name = CheckConveyorDoExecutionCmp.CMP_NAME)
public class CheckConveyorDoExecutionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckConveyorDoExecutionCmp.class);
    public static final String CMP_ID = "checkConveyorDoExecutionCmp";
    public static final String CMP_NAME = "输送线是否运行中";
    /**
     * Both suffixes are appended straight onto the device name to form the activity name. Which
     * one is used depends only on lhd_action.
     */
    private static final String CHECK_INBOUND_EXECUTION_ACTIVITY_NAME_SUFFIX = "CheckInboundExecution";
    private static final String CHECK_OUTBOUND_EXECUTION_ACTIVITY_NAME_SUFFIX = "CheckOutboundExecution";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Runs on the Spring bean. requireNonNull throws if none is found, and the cast fails if
        // the request data is not a RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckConveyorDoExecutionCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain 数据对象
     * @return 是否运行中
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 输入参数有：deviceNameWithLhd，lhd_action
        String deviceNameWithLhd = String.valueOf(deviceChain.getInputParamMap().get("device_name_with_lhd"));
        newInputParamsMap.put("device_name_with_lhd", deviceNameWithLhd);

        // 按lhd_action选择出库或入库的执行检查活动
        String lhdAction = String.valueOf(deviceChain.getInputParamMap().get("lhd_action"));
        newInputParamsMap.put("lhd_action", lhdAction);
        String activityNameSuffix;

        // ROLLER-PICK selects the outbound check and ROLLER-DROP the inbound one. Any other value
        // throws before any activity is looked up.
        if (StringUtil.isEquals("ROLLER-PICK", lhdAction)) {
            activityNameSuffix = CHECK_OUTBOUND_EXECUTION_ACTIVITY_NAME_SUFFIX;
        } else if (StringUtil.isEquals("ROLLER-DROP", lhdAction)) {
            activityNameSuffix = CHECK_INBOUND_EXECUTION_ACTIVITY_NAME_SUFFIX;
        } else {
            String msg = String.format("lhdAction=%s mismatch", lhdAction);
            throw new Exception(msg);
        }

        // 查询设备检查是否运行中的活动及其响应
        String activityName = deviceNameWithLhd + activityNameSuffix;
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

        // The cast throws ClassCastException for a value of another type. A missing entry reaches
        // the comparison as null.
        JSONObject conveyorStatus = (JSONObject) deviceChain.getInputParamMap().get("conveyor_status");
        newInputParamsMap.put("conveyor_status", conveyorStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 输出参数：executing
        boolean executing = JsonParseUtil.complete(conveyorStatus, JSON.parseObject(deviceActivity.getResponse()));
        newOutputParamsMap.put("executing", executing);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 记录参数
        deviceChain.getTuskCmpStepMap().put(CheckConveyorDoExecutionCmp.CMP_ID, newCmpStepMap);

        return executing;
    }

}
