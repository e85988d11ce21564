/*
 * Acts as a LiteFlow if-node that decides whether enough time has passed since a task's last
 * callback. It reads the task state from the chain's input parameters and compares the whole
 * seconds elapsed since the state's time with a configured interval. That comparison is returned
 * as the branch result. Along the way it records the interval, the decision and both timestamps in
 * the step map under CMP_ID. The interval is a static field that Spring fills through an instance
 * setter, so every caller shares it.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * @description  检查回传时间间隔是否超时, callback_time_interval 默认50s
 */
@LiteflowComponent(id = CheckIsCallbackTimeIntervalTriggeredCmp.CMP_ID, name = CheckIsCallbackTimeIntervalTriggeredCmp.CMP_NAME)
public class CheckIsCallbackTimeIntervalTriggeredCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(CheckIsCallbackTimeIntervalTriggeredCmp.class);

    public static final String CMP_ID = "checkIsCallbackTimeIntervalTriggeredCmp";
    public static final String CMP_NAME = "回传时间的间隔是否超时";

    /**
     * Spring injects the property as text, defaulting to 50. Integer.parseInt throws
     * NumberFormatException on a non-numeric value, so such a value makes the injection fail.
     */
    @Value("${rattletrap.task.callback.timeout:50}")
    public void setTaskCallbackTimeout(String taskCallbackTimeout) {
        taskCallbackInterval = Integer.parseInt(taskCallbackTimeout);
    }

    /**
     * The interval is in seconds and holds the last value injected by the setter above.
     */
    private static Integer taskCallbackInterval;


    // 【节点判断组件的执行逻辑】
    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 判断前一次回传时间是否超时
        boolean isTimeoutResult = Objects.requireNonNull(SpringContextUtil.getBean(CheckIsCallbackTimeIntervalTriggeredCmp.class)).run((RattletrapDeviceChain) requestData);
        return isTimeoutResult;
    }


    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 设置组件步骤信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        // The task state must be in the input parameter map under task_state. A missing value
        // fails the Assert, and a value of another type fails the cast.
        RattletrapLotharTaskState taskState = (RattletrapLotharTaskState) deviceChain.getInputParamMap().get("task_state");
        Assert.notNull(taskState, "taskState is null");
        // The input map is attached empty, so the task state itself is not recorded in the step.
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();
        LocalDateTime now = LocalDateTime.now();
        // Elapsed time runs from the last callback to now, both as LocalDateTime values without a
        // zone.
        Duration duration = Duration.between(DateUtil.localDateTime(taskState.getTime()), now);
        // The comparison is inclusive on truncated seconds. With an interval of 50, an elapsed
        // 49.9 s gives toSeconds 49 and false, while 50.0 s gives true.
        boolean triggered = duration.toSeconds() >= taskCallbackInterval;
        newOutputParamsMap.put("callback_time_interval", taskCallbackInterval + "s");
        newOutputParamsMap.put("callback_time_interval_triggered", triggered);

        // 定义时间格式
        DateTimeFormatter formatterWithMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

        LocalDateTime callbackTime = DateUtil.localDateTime(taskState.getTime());
        String formattedTimeWithMillis = callbackTime.format(formatterWithMillis);

        // This drops the last character of the formatted text, which is the final millisecond
        // digit, and appends Z. For example, a time part of 10:15:30.123 becomes 10:15:30.12Z.
        String timestamp = formattedTimeWithMillis.substring(0, formattedTimeWithMillis.length() - 1) + "Z";
        newOutputParamsMap.put("last_callback_time", timestamp);

        // The current time is formatted the same way, reusing the same pattern and the same cut.
        formattedTimeWithMillis = now.format(formatterWithMillis);
        timestamp = formattedTimeWithMillis.substring(0, formattedTimeWithMillis.length() - 1) + "Z";
        newOutputParamsMap.put("current_time", timestamp);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将组件步骤信息添加到流程的步骤集合中
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // Unlike the sibling checks, this component can return false without throwing, which sends
        // the if-node down its false branch.
        return triggered;

    }
}
