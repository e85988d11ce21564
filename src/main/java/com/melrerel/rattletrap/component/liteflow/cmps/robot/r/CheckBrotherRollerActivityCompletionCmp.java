/*
 * Decides, as a LiteFlow IF node, whether the other rollers of the same robot that have a pick or
 * drop action in the task detail have all finished. processIf validates the request data and hands
 * the device chain to run on this class's Spring bean. run reads the task detail, lhd and robot
 * name from the chain's input parameter map and derives the sibling roller names from the action
 * list. It then checks each sibling's stored activity state, records the inputs and the boolean
 * outcome in the chain's step map under CMP_ID, and returns the outcome.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = CheckBrotherRollerActivityCompletionCmp.CMP_ID, name = CheckBrotherRollerActivityCompletionCmp.CMP_NAME)
public class CheckBrotherRollerActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckBrotherRollerActivityCompletionCmp.class);
    public static final String CMP_ID = "checkBrotherRollerActivityCompletionCmp";
    public static final String CMP_NAME = "兄弟机器人辊筒活动是否执行完成";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run is called on the bean fetched from the Spring context, not on this instance.
        // requireNonNull throws NullPointerException if no bean comes back, and the cast throws
        // ClassCastException if the request data is not a RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckBrotherRollerActivityCompletionCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain 数据对象
     * @return 状态
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // Step record for this component. LinkedHashMap keeps insertion order, so device_name is
        // listed before input_params and output_params.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 输入参数有：robot任务明细(TaskLotharDetailDto)、lhd、robotName  记录在inputParamMap中
        TaskLotharDetailDto taskDetail = (TaskLotharDetailDto) deviceChain.getInputParamMap().get("task_lothar_detail");
        // The task detail is required because its action list drives the sibling search below.
        if (null == taskDetail) {
            throw new Exception("taskDetail is nonexistent");
        }
        newInputParamsMap.put("task_lothar_detail", taskDetail);
        // String.valueOf turns a missing entry into the text "null". A missing robot_name
        // therefore yields names such as "null-lhd-0" rather than an error.
        String lhd = String.valueOf(deviceChain.getInputParamMap().get("lhd"));
        newInputParamsMap.put("lhd", lhd);
        String robotName = String.valueOf(deviceChain.getInputParamMap().get("robot_name"));
        newInputParamsMap.put("robot_name", robotName);

        // robot辊筒设备名为"$robotName-lhd-$index"
        // 判断每个lhd是否执行完毕——活动为PICK/DROP，状态为COMPLETED/CALLBACK
        List<String> brotherRollerName = new ArrayList<>();
        // Roller index i pairs with the i-th action. Example: robot "r1", actions [PICK, another
        // action, DROP] and chain device "r1-lhd-0". Index 0 is skipped as the chain's own roller,
        // index 1 is dropped by the action filter, and index 2 gives "r1-lhd-2".
        for (int i = 0; i < taskDetail.getActions().size(); i++) {
            String deviceName = robotName + "-lhd-" + i;

            // 自己排除
            if (StringUtil.isEquals(deviceChain.getDeviceName(), deviceName)) {
                continue;
            }

            String action = taskDetail.getActions().get(i);

            if (List.of(DeviceActionEnum.PICK.getAction(), DeviceActionEnum.DROP.getAction()).contains(action)) {
                brotherRollerName.add(deviceName);
            }
        }
        newInputParamsMap.put("brother_roller_name", brotherRollerName);

        boolean completed = true;
        for (String deviceName : brotherRollerName) {
            // Looks up the sibling's state using the sibling name for both name arguments and the
            // chain's own device type.
            RattletrapDeviceActivityState activityState = RattletrapDeviceActivityStateHelper.getOne(deviceName, deviceChain.getDeviceType(), deviceName);

            // A sibling with no recorded state is skipped, so it does not block completion. With
            // no siblings at all the result stays true.
            if (null == activityState) {
                continue;
            }

            boolean brotherCompleted = List.of(TaskStatusLegoEnum.COMPLETED.getStatus(), TaskStatusLegoEnum.CALLBACK.getStatus()).contains(activityState.getStatus());
            // The first sibling whose status is neither COMPLETED nor CALLBACK makes the result
            // false and ends the scan.
            if (!brotherCompleted) {
                completed = false;
                break;
            }
        }
        newInputParamsMap.put("input_params", null);
        newInputParamsMap.remove("input_params");
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 输出参数：activityCompleted
        newOutputParamsMap.put("activity_completed", completed);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 记录参数
        deviceChain.getTuskCmpStepMap().put(CheckBrotherRollerActivityCompletionCmp.CMP_ID, newCmpStepMap);

        return completed;
    }

}
