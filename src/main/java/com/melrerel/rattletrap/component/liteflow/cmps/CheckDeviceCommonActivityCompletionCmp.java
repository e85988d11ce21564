/*
 * Decides, as a LiteFlow if-node, whether a device's current activity has finished, and records
 * the inputs and the result under checkDeviceCommonActivityCompletionCmp in the chain's step map.
 * processIf checks the request data, gets this component's Spring bean and hands off to run, which
 * gathers the activity response and calls completeDeviceActivity. That method reads the protocol
 * stored by the getDeviceActivityProtocolCmp step and applies one test. HTTP compares the stored
 * activity state and command sequence. A Modbus TCP activity whose name ends in _RELEASE frees the
 * connection and counts as done. IO checks device status against the request's io_out and the
 * response, and any other protocol matches device status against the response. The returned
 * boolean picks the if-branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.protocol.modbus.tcp.TuskModbusClient4TcpMasterHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查设备公共活动是否完成
 */
@LiteflowComponent(id = CheckDeviceCommonActivityCompletionCmp.CMP_NAME, name = "设备活动是否完成")
public class CheckDeviceCommonActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceCommonActivityCompletionCmp.class);

    /**
     * Component id, shared by the annotation and the step-map key used to look this node up.
     */
    public static final String CMP_NAME = "checkDeviceCommonActivityCompletionCmp";

    @Override
    public boolean processIf() throws Exception {
        /* 获取请求上下文 */
        String chainId = this.getChainId();
        // The request data is cast to RattletrapDeviceChain at the return, so any other type fails
        // there with ClassCastException.
        Object requestData = this.getRequestData();

        /* 校验流程数据 */
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        /* 获取Spring Bean */
        CheckDeviceCommonActivityCompletionCmp cmp = Objects.requireNonNull(
                SpringContextUtil.getBean(CheckDeviceCommonActivityCompletionCmp.class));

        // run is called on the bean taken from the Spring context, not on this instance.
        return cmp.run((RattletrapDeviceChain) requestData);
    }

    /**
     * 检查设备公共活动是否完成组件
     * <p>
     * 设备活动完成后返回true，如果设备活动未完成返回false。
     * </p>
     */
    public boolean run(RattletrapDeviceChain deviceChain)
            throws Exception {
        String deviceName = deviceChain.getDeviceName();
        // Insertion order keeps the record as device_name, input_params, output_params.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceName);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // This response is recorded only as an input; the default branch of completeDeviceActivity
        // fetches it again for the comparison.
        JSONObject response = RattletrapLiteFlowHelper.getActivityResponse(deviceChain);
        newInputParamsMap.put("activity_response", response);

        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // completeDeviceActivity may add device_status to this same input map, so the recorded
        // inputs differ by protocol.
        boolean completed = completeDeviceActivity(newInputParamsMap, deviceChain);
        newOutputParamsMap.put("activity_completed", completed);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        // A later run of this check in the same chain overwrites this entry, so only the latest
        // result is kept.
        deviceChain.getTuskCmpStepMap().put("checkDeviceCommonActivityCompletionCmp", newCmpStepMap);

        // Only completed activities are logged, tagged with the task, task detail and activity
        // name from the input params.
        if (completed) {
            LogUtil.debug(deviceChain.getDeviceName(), "[COMPLETE_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={}",
                    deviceChain.getInputParamMap().get("task_id"),
                    deviceChain.getInputParamMap().get("task_detail_id"),
                    deviceChain.getDeviceName(),
                    deviceChain.getInputParamMap().get("activity_name"));
        }

        return completed;
    }

    /*
     * 按活动协议判定：HTTP比对活动状态与指令序号，Modbus释放活动直接完成，
     * IO比对输入输出，其余比对设备状态与活动响应
     */
    private static boolean completeDeviceActivity(LinkedHashMap<String, Object> newInputParamsMap, RattletrapDeviceChain deviceChain)
            throws Exception {
        JSONObject deviceStatus = null;

        boolean completed = false;
        // The protocol is read from the output of the getDeviceActivityProtocolCmp step, so that
        // step must already have written its entry.
        String protocol = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityProtocolCmp", "activity_protocol");
        if (ProtocolTypeEnum.HTTP.getType().equals(protocol)) {
            String cmdSeq = (String) deviceChain.getInputParamMap().get("cmd_seq");
            RattletrapDeviceActivityState state = RattletrapLiteFlowHelper.getDeviceActivityState(deviceChain.getDeviceName(), deviceChain.getDeviceType(), RattletrapLiteFlowHelper.getActivityUid(deviceChain));

            // Both must hold. For example, a stored status equal to COMPLETED with cmdSeq "7"
            // against a chain cmd_seq of "8" still counts as not finished.
            completed = StringUtil.equals(TaskStatusLegoEnum.COMPLETED.getStatus(), state.getStatus()) && StringUtil.equals(cmdSeq, state.getCmdSeq());
        } else {
            // This runs before the IO and default branches. It reads the protocol again and
            // matches only MODBUS_TCP release activities.
            if (checkModbusReleaseActivity(deviceChain)) {
                // A release activity is done once the Modbus TCP connection held for this device
                // name is released; device status is not read.
                TuskModbusClient4TcpMasterHelper.releaseConnection(deviceChain.getDeviceName());
                completed = true;
            } else if (ProtocolTypeEnum.IO.getType().equals(protocol)) {
                deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getDeviceName(), deviceChain.getDeviceType());
                newInputParamsMap.put("device_status", deviceStatus);
                completed = completedIoDevice(deviceStatus, deviceChain);
            } else {//常规方式
                deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceChain.getDeviceName(), deviceChain.getDeviceType());
                newInputParamsMap.put("device_status", deviceStatus);
                // Default rule: JsonParseUtil.complete matches the live device status against the
                // activity response.
                completed = JsonParseUtil.complete(deviceStatus, RattletrapLiteFlowHelper.getActivityResponse(deviceChain));
            }
        }
        return completed;
    }

    /**
     * Returns false unless activity_request parses to JSON that has an io_out entry. In that case,
     * a stored activity status of COMPLETED, CALLBACK or CALLBACKING counts as done at once.
     * Otherwise device status must satisfy the io_out conditions, and also the response when the
     * response carries io_in.
     */
    private static boolean completedIoDevice(JSONObject deviceStatus, RattletrapDeviceChain deviceChain) throws Exception {
        // Both params are cast to String, so they must hold JSON text, not parsed objects.
        String response = (String) deviceChain.getInputParamMap().get("activity_response");
        String request = (String) deviceChain.getInputParamMap().get("activity_request");
        JSONObject requestJson = JSON.parseObject(request);
        if ((null != requestJson) && (null != requestJson.get("io_out"))) {
            JSONObject responseJson = JSON.parseObject(response);
            RattletrapDeviceActivityState activityState = RattletrapDeviceActivityStateHelper.getOne(deviceChain.getDeviceName(), deviceChain.getDeviceType(), RattletrapLiteFlowHelper.getActivityUid(deviceChain));
            /* 是用户反馈完成（回调中）则认为活动完成 */
            if (List.of(TaskStatusLegoEnum.COMPLETED.getStatus(), TaskStatusLegoEnum.CALLBACK.getStatus(), TaskStatusLegoEnum.CALLBACKING.getStatus()).contains(activityState.getStatus())) {
                return true;
            }
            // An empty response short-circuits before responseJson is read, so only the io_out
            // expectations are checked.
            if ((StringUtil.isEmpty(response)) || (StringUtil.isEmpty(responseJson.getString("io_in")))) {
                return JsonParseUtil.complete(deviceStatus, createIoOutCheck(requestJson));
            }

            // Both checks must pass: the reported io_in values and the requested io_out values
            // must each match the device status.
            return (JsonParseUtil.complete(deviceStatus, responseJson)) && (JsonParseUtil.complete(deviceStatus, createIoOutCheck(requestJson)));
        }

        return false;
    }

    /**
     * Builds one condition string from the io_out array, joined by &&. Blank entries are skipped
     * but the original indexes are kept. For example, ["1","","0"] gives
     * io_out[0]=='1'&&io_out[2]=='0', and an array of only blanks gives an empty string.
     */
    private static JSONObject createIoOutCheck(JSONObject requestJson) {
        StringBuilder ioOutBuilder = new StringBuilder();
        JSONArray reqArray = requestJson.getJSONArray("io_out");
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < reqArray.size(); i++)
            if (!StringUtil.isBlank(reqArray.getString(i))) {
                String s = reqArray.getString(i);
                String string = "io_out[" + i + "]=='" + s + "'";
                stringList.add(string);
            }
        // Separators go only between items, so there is no trailing &&.
        for (int i = 0; i < stringList.size(); i++) {
            ioOutBuilder.append(stringList.get(i));
            if (i != stringList.size() - 1) {
                ioOutBuilder.append("&&");
            }
        }

        // The condition string is wrapped under io_out and passed to JsonParseUtil.complete in
        // place of a response object.
        JSONObject responseJson = new JSONObject();
        responseJson.put("io_out", ioOutBuilder.toString());
        return responseJson;
    }

    /**
     * True only when the protocol is MODBUS_TCP and activity_name is non-null and ends with
     * _RELEASE. For example, PUMP_RELEASE qualifies but RELEASE_PUMP does not.
     */
    private static boolean checkModbusReleaseActivity(RattletrapDeviceChain deviceChain) throws Exception {
        String protocol = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityProtocolCmp", "activity_protocol");
        if (!ProtocolTypeEnum.MODBUS_TCP.getType().equals(protocol)) {
            return false;
        }
        Object o = deviceChain.getInputParamMap().get("activity_name");
        if (ObjectUtil.isNull(o)) {
            return false;
        }
        String activityName = (String) o;
        if (!activityName.endsWith("_RELEASE")) {
            return false;
        }
        return true;
    }
}
