/*
 * Acts as a LiteFlow if-node that decides whether the device's current activity belongs to the
 * task detail held by the chain, and on a match syncs that detail's stored task state. run reads
 * the activity request and task detail through the helper and accepts either of two signals. One
 * is the last command in cmd.info matching the detail's destination and action. The other is the
 * request's task block reporting finish for the same detail id. On a match the stored state is
 * moved from CREATED to COMPLETED and handed to later nodes through the chain's input parameters.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.melrerel.rattletrap.core.RattletrapLotharTaskStateHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = CheckDeviceActivityFromTaskCmp.CMP_ID, name = CheckDeviceActivityFromTaskCmp.CMP_NAME)
public class CheckDeviceActivityFromTaskCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckDeviceActivityFromTaskCmp.class);

    public static final String CMP_ID = "checkDeviceActivityFromTaskCmp";
    public static final String CMP_NAME = "设备活动是否来自任务";


    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckDeviceActivityFromTaskCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        newInputParamsMap.put("activity_request", request);

        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        newInputParamsMap.put("task_lothar_detail", taskLotharDetailDto);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // The check short-circuits, so moveFinish runs only when the destination match fails. Both
        // helpers return false for a null task detail, so a chain without one never matches and
        // never reaches the state lookup.
        boolean matched = normalPointMatched(taskLotharDetailDto, request) || moveFinish(taskLotharDetailDto, request);
        if (matched) { // 如果task匹配, 则需要同步状态
            // The state is looked up by device type, device name and task detail id. Its result is
            // used directly, so a match requires a stored state for that key.
            RattletrapLotharTaskState taskState = RattletrapLotharTaskStateHelper.getOne(deviceChain.getDeviceType(),
                    deviceChain.getDeviceName(), taskLotharDetailDto.getTaskDetailId());
            // Only CREATED is advanced to COMPLETED; a state in any other status is passed on
            // unchanged.
            if (TaskStatusLegoEnum.CREATED.getStatus().equals(taskState.getStatus())) {
                taskState.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus());
            }
            // The state is put under "task_state" in the shared input map, where later nodes of
            // the chain read it. The same object also goes into this step's output record.
            deviceChain.getInputParamMap().put("task_state", taskState);
            newOutputParamsMap.put("task_state", taskState);
        }

        newOutputParamsMap.put("activity_from_task", matched);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CheckDeviceActivityFromTaskCmp.CMP_ID, newCmpStepMap);
        return matched;


    }

    private boolean normalPointMatched(TaskLotharDetailDto taskLotharDetailDto, JSONObject request) {
        if (null == taskLotharDetailDto) {
            return false;
        }
        // This requires the request to carry a "cmd" object. Only the last element of its "info"
        // array is compared; for example, with three commands only info[2] decides.
        JSONArray info = request.getJSONObject("cmd").getJSONArray("info");
        if (CollectionUtil.isEmpty(info)) {
            return false;
        }
        JSONObject merlinCmd = info.getJSONObject(info.size() - 1);
        // x, y and z are read as Integers and compared by equals with the detail's destination, so
        // a key missing from the command yields null and the match fails. The action string must
        // also match exactly.
        return taskLotharDetailDto.getDestX().equals(merlinCmd.getInteger("x"))
                && taskLotharDetailDto.getDestY().equals(merlinCmd.getInteger("y"))
                && taskLotharDetailDto.getDestZ().equals(merlinCmd.getInteger("z"))
                && taskLotharDetailDto.getAction().equals(merlinCmd.getString("action"));
    }

    private boolean curvePointMatched(TaskLotharDetailDto taskLotharDetailDto, JSONObject request) {
        if (null == taskLotharDetailDto) {
            return false;
        }
        JSONArray info = request.getJSONObject("cmd").getJSONArray("info");
        if (CollectionUtil.isEmpty(info)) {
            return false;
        }
        JSONObject merlinCmd = info.getJSONObject(info.size() - 1);
        JSONArray posList = merlinCmd.getJSONArray("curvePts");
        if (CollectionUtil.isEmpty(posList)) {
            return false;
        }
        JSONObject lastPos = posList.getJSONObject(posList.size() - 1);
        return taskLotharDetailDto.getDestX().equals(lastPos.getInteger("x"))
                && taskLotharDetailDto.getDestY().equals(lastPos.getInteger("y"))
                && taskLotharDetailDto.getDestZ().equals(lastPos.getInteger("z"));
    }

    // 认为Merlin的moveFinished标记表示移动任务完成
    private boolean moveFinish(TaskLotharDetailDto taskLotharDetailDto, JSONObject request) {
        if (null == taskLotharDetailDto) {
            return false;
        }
        JSONObject task = request.getJSONObject("task");
        if (null == task) {
            return false;
        }
        // getBooleanValue turns a missing "finish" into false. Both the flag and a matching
        // executing detail id are needed, so finish=true reported for another detail id still
        // gives false.
        boolean moveFinish = task.getBooleanValue("finish");
        String executingDetailId = task.getString("executingDetailId");
        return moveFinish && taskLotharDetailDto.getTaskDetailId().equals(executingDetailId);
    }
}
