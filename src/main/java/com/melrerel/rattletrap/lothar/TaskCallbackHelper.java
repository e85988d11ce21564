/*
 * Checks whether a device's last reported command really finished its task step and, if it did,
 * reports the step as COMPLETED. The flow in callback runs: completeAgvTask (action match, then
 * destination or curve end-point check), then createTaskCallbackPaladin builds the payload, and
 * paladinLotharTask consumes monitor-only tasks. Otherwise taskCallback2Lothar publishes a
 * persistent message and blocks on a future keyed by "serviceId:device:deviceType:cmdSeq".
 * callbackSuccess splits that same key apart and records a CALLBACK state. reCallbackTask is the
 * retry path: once the state's time is older than the configured timeout it posts the payload over
 * HTTP, and on success refreshes that time.
 */
package com.melrerel.rattletrap.lothar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.core.DeviceRecordHelper;
import com.melrerel.rattletrap.core.FutureHelper;
import com.melrerel.rattletrap.core.MerlinDeviceCmdInfo;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityState;
import com.melrerel.rattletrap.core.RattletrapDeviceActivityStateHelper;
import com.melrerel.rattletrap.core.RattletrapLotharTaskState;
import com.melrerel.rattletrap.core.RattletrapLotharTaskStateHelper;
import com.melrerel.rattletrap.core.RattletrapTaskCallbackPaladin;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.device.listener.DeviceActivityRspListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public class TaskCallbackHelper {
    private final static Logger log = LoggerFactory.getLogger(TaskCallbackHelper.class);

    /**
     * 回调超时时间
     */
    private static Integer taskCallbackTimeout;

    /**
     * Spring calls this setter on the bean, but it writes a static field so the static methods can
     * read the value. The value is in seconds, because taskCallBackTimeOut compares it with
     * Duration.toSeconds(); the default is 50.
     */
    @Value("${rattletrap.task.callback.timeout:50}")
    public void setTaskCallbackTimeout(String taskCallbackTimeout) {
        TaskCallbackHelper.taskCallbackTimeout = Integer.parseInt(taskCallbackTimeout);
    }

    /**
     * 执行任务回调
     * @param debug
     * @param deviceActivity
     * @param state
     * @throws Exception
     */
    public static void callback(int debug, RattletrapDeviceActivity deviceActivity, RattletrapLotharTaskState state) throws Exception {
        // The steps run in a fixed order, and each early return means no message is published for
        // this activity: first a step that isn't complete, then a monitor-only task, then device
        // debug mode.
        try {
            //检验AGV是否执行指令及回调数据
            boolean executerCompleted = completeAgvTask(debug, deviceActivity);
            if (!executerCompleted) {
                return;
            }

            // The payload is built before the monitor check because paladinLotharTask needs its
            // taskId, and taskCallback2Lothar sends the same object.
            RattletrapTaskCallbackPaladin taskCallbackPaladin = createTaskCallbackPaladin(deviceActivity);

            // A monitor-only task ends here. Its hash entry has already been removed, so no
            // callback goes out for it.
            boolean paladin = paladinLotharTask(taskCallbackPaladin, deviceActivity.getServiceId());
            if (paladin) {
                return;
            }

            // In device debug mode the step is verified and the monitor entry is consumed, but
            // nothing is sent.
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                return;
            }

            //羁绊模式
            taskCallback2Lothar(taskCallbackPaladin, state);

        } catch (Exception e) {
            // The error is logged here and then rethrown, so the caller still sees the failure.
            LoggerUtil.logError("callback",e);
            // 抛出异常，上层处理
            throw e;
        }
    }

    /**
     * paladin监测任务
     *
     * @param paladinTaskCallback
     * @param tuskServiceId
     */
    public static boolean paladinLotharTask(RattletrapTaskCallbackPaladin paladinTaskCallback, Integer tuskServiceId) throws Exception {
        // The Redis-style client is picked per service id. A missing client and a missing task
        // entry both throw rather than return false, so callback aborts with an exception in
        // either case.
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        if (null == paladinLettuceClient) {
            throw new Exception("getPaladinLettuce fail, serviceId=" + tuskServiceId + ", taskId=" + paladinTaskCallback.getTaskId());
        }
        Object data = paladinLettuceClient.hget("paladin:lothar_task", paladinTaskCallback.getTaskId());
        if (null == data) {
            throw new Exception("task is not exist, taskId=" + paladinTaskCallback.getTaskId());
        }
        // The stored value is re-serialised and parsed, so it can be read as a JSONObject whatever
        // type hget returned.
        JSONObject task = JSON.parseObject(JSON.toJSONString(data));
        // Only an explicit true for monitorTask counts. A missing flag or false both give false,
        // and the entry is kept in that case.
        if (null != task.getBoolean("monitorTask") && task.getBoolean("monitorTask")) {
            // The entry is deleted before returning true, so a second call for the same taskId
            // throws "task is not exist".
            paladinLettuceClient.hdel("paladin:lothar_task", paladinTaskCallback.getTaskId());
            return true;
        }
        return false;
    }


    /**
     * 组装任务回调载体
     *
     * @param deviceActivity
     * @return
     */
    public static RattletrapTaskCallbackPaladin createTaskCallbackPaladin(RattletrapDeviceActivity deviceActivity) {
        //paladin条码回调
        RattletrapTaskCallbackPaladin taskCallbackPaladin = new RattletrapTaskCallbackPaladin();
        // The status is always COMPLETED: this payload is built only after completeAgvTask has
        // returned true.
        taskCallbackPaladin.setTaskId(deviceActivity.getTaskId());
        taskCallbackPaladin.setAgvNo(deviceActivity.getDeviceName());
        taskCallbackPaladin.setStatus(TaskStatusLegoEnum.COMPLETED.getStatus()); //状态改为COMPLETED
        taskCallbackPaladin.setIndex(deviceActivity.getTaskLotharDetailDto().getIdx());
        taskCallbackPaladin.setTaskDetailId(deviceActivity.getTaskLotharDetailDto().getTaskDetailId());
        //服务ID
        taskCallbackPaladin.setServiceId(String.valueOf(deviceActivity.getServiceId()));
        // cmdSeq, serviceId and agvNo later form the message correlation id, so they must be set
        // before sending.
        taskCallbackPaladin.setCmdSeq(deviceActivity.getCmd_seq());

        //扫盘动作，需要获取设备条码
        if (DeviceActionEnum.SCAN_TRAY_CODE.getAction().equals(
                JSONObject.parseObject(deviceActivity.getRequest()).getJSONObject("cmd").getString("type")
        )) {
            // The activity's request must be JSON with a "cmd" object; if "cmd" is missing,
            // getJSONObject returns null and the type lookup fails. The tray id comes from the
            // latest TRAY_ID_FEEDBACK response recorded for this device name.
            JSONObject activityRsp = DeviceActivityRspListener.getOne(DeviceMsgTypeEnum.TRAY_ID_FEEDBACK.getDevice(), deviceActivity.getDeviceName());
            // A scan-tray step with no tray feedback is rejected here, so no payload without a
            // container number is sent for it.
            Assert.notNull(activityRsp, "[TASK_CALLBACK]: deviceName={} cmdSeq={} trayId is nonexistent", deviceActivity.getDeviceName(), deviceActivity.getCmd_seq());

            // containerNo is set only for scan-tray steps; for every other action it stays unset.
            taskCallbackPaladin.setContainerNo(activityRsp.getString("tray_id"));
        }
        return taskCallbackPaladin;
    }

    /**
     * 回调Paladin
     *
     * @param taskCallbackPaladin
     */
    private static void taskCallback(RattletrapTaskCallbackPaladin taskCallbackPaladin, RattletrapDeviceActivityState state) {
        /*
        构建消息
         */
        //消息属性
        MessageProperties messageProperties = new MessageProperties();
        //设置消息持久化
        messageProperties.setDeliveryMode(MessageDeliveryMode.PERSISTENT);
        //消息体
        Message message = new Message(JSON.toJSONString(taskCallbackPaladin).getBytes(), messageProperties);
        //唯一标识
        CorrelationData correlationData = new CorrelationData(
                taskCallbackPaladin.getServiceId() + ":" + taskCallbackPaladin.getAgvNo() + ":" + taskCallbackPaladin.getCmdSeq()
        );

        // Routing here depends on the service id, while taskCallback2Lothar uses a fixed exchange
        // and key. This payload's correlation id has three parts, with no device type, and no
        // future is created, so the send is not awaited.
        String routingKey = RabbitUtil.RoutingKey.getDeviceActivity(
                //服务ID
                String.valueOf(taskCallbackPaladin.getServiceId()),
                //回调请求
                ROUTING_KEY_TASK_CALLBACK_REQ
        );

        //发送消息
        Objects.requireNonNull(SpringContextUtil.getBean(RabbitTemplate.class)).send(EXCHANGE_TOPIC_TASK_REQ, routingKey, message, correlationData);
        // This log only means the message was handed to RabbitTemplate, not that it was confirmed.
        log.debug("[TASK_CALLBACK][SEND][START]: taskDetailId={}", taskCallbackPaladin.getTaskDetailId());

        //进行任务回调，进行回调校验
        if (TaskStatusLegoEnum.COMPLETED.getStatus().equals(state.getStatus())
        ) {
            // deviceRecordHelper decides which devices get the extra trace: "*" traces every
            // device, otherwise only the matching device name. Both branches log the same line.
            DeviceRecordHelper deviceRecordHelper = SpringContextUtil.getBean(DeviceRecordHelper.class);
            if (null != deviceRecordHelper) {
                if ("*".equals(deviceRecordHelper.getDeviceName())) {
                    log.debug("[RATTLETRAP_DEVICE_ACTIVITY][CALLBACKING]: deviceName={} cmdSeq={} taskDetailId={}",
                            taskCallbackPaladin.getAgvNo(), taskCallbackPaladin.getCmdSeq(), taskCallbackPaladin.getTaskDetailId());
                } else if (taskCallbackPaladin.getAgvNo().equals(deviceRecordHelper.getDeviceName())) {
                    log.debug("[RATTLETRAP_DEVICE_ACTIVITY][CALLBACKING]: deviceName={} cmdSeq={} taskDetailId={}",
                            taskCallbackPaladin.getAgvNo(), taskCallbackPaladin.getCmdSeq(), taskCallbackPaladin.getTaskDetailId());
                }
            }
        }
    }


    /**
     * 任务回调羁绊系统
     * 回调任务详情
     *
     * @param taskCallbackPaladin
     */
    public static boolean taskCallback2Lothar(RattletrapTaskCallbackPaladin taskCallbackPaladin,
                                              RattletrapLotharTaskState state) throws Exception {
        //消息属性
        MessageProperties messageProperties = new MessageProperties();
        // Persistent delivery asks the broker to keep the message on disk, so a broker restart
        // doesn't drop a queued completion.
        messageProperties.setDeliveryMode(MessageDeliveryMode.PERSISTENT);
        //消息体
        Message message = new Message(JSON.toJSONString(taskCallbackPaladin).getBytes(), messageProperties);
        //唯一标识
        //TuskServiceId+":"+deviceName+":"+deviceType+":"+cmdSeq
        String msgId = taskCallbackPaladin.getServiceId() + ":" + taskCallbackPaladin.getAgvNo() + ":" +
                state.getDeviceType() + ":" + taskCallbackPaladin.getCmdSeq();
        //创建Future
        FutureHelper.createFuture(msgId);
        //发送消息
        RabbitTemplate rabbitTemplate = (RabbitTemplate) Objects.requireNonNull(SpringContextUtil.getBean("rabbitTemplate"));
        // The future for msgId is registered before this send, so it already exists by the time
        // any reply carrying the same id arrives.
        rabbitTemplate.send("exchange.task.lothar.topic", "task.callback", message, new CorrelationData(msgId));
        LogUtil.debug(taskCallbackPaladin.getAgvNo(), "[CALLBACK_TASK]: taskId={} taskDetailId={} index={} deviceName={}",
                taskCallbackPaladin.getTaskId(), taskCallbackPaladin.getTaskDetailId(), taskCallbackPaladin.getIndex(), taskCallbackPaladin.getAgvNo());

        // 显示回调成功
        if (TaskStatusLegoEnum.COMPLETED.getStatus().equals(state.getStatus())
        ) {
            // This only adds trace logging for the devices selected by deviceRecordHelper. It does
            // not change the send or the result.
            DeviceRecordHelper deviceRecordHelper = SpringContextUtil.getBean(DeviceRecordHelper.class);
            if (null != deviceRecordHelper) {
                if ("*".equals(deviceRecordHelper.getDeviceName())) {
                    LogUtil.debug(taskCallbackPaladin.getAgvNo(), "[RATTLETRAP_DEVICE_ACTIVITY][CALLBACKING]: deviceName={} cmdSeq={} taskDetailId={}",
                            taskCallbackPaladin.getAgvNo(), taskCallbackPaladin.getCmdSeq(), taskCallbackPaladin.getTaskDetailId());
                } else if (taskCallbackPaladin.getAgvNo().equals(deviceRecordHelper.getDeviceName())) {
                    LogUtil.debug(taskCallbackPaladin.getAgvNo(), "[RATTLETRAP_DEVICE_ACTIVITY][CALLBACKING]: deviceName={} cmdSeq={} taskDetailId={}",
                            taskCallbackPaladin.getAgvNo(), taskCallbackPaladin.getCmdSeq(), taskCallbackPaladin.getTaskDetailId());
                }
            }
        }

        //阻塞
        Object result = FutureHelper.await(msgId);
        // The call blocks until FutureHelper yields a value. The method returns true only when
        // that value is non-null and Boolean true; null, or false, gives false.
        return ObjectUtil.isNotNull(result) && (Boolean) result;
    }


    /**
     * 任务回调成功信息
     *
     * @param correlationId
     */
    public static void callbackSuccess(String correlationId) {
        //TuskServiceId+":"+deviceName+":"+deviceType+":"+cmdSeq
        String[] keys = correlationId.split(":");
        // The key must have at least four colon-separated parts, or indexing throws
        // ArrayIndexOutOfBoundsException. A device name that contains ':' would shift every later
        // field. Example: "7:AGV01:2:105" gives serviceId 7, deviceName AGV01, deviceType 2 and
        // cmdSeq 105.
        String serviceId = keys[0];
        String deviceName = keys[1];
        String deviceType = keys[2];
        String cmdSeq = keys[3];

        // The static entry point hands off to the Spring bean, because the instance method needs
        // the injected deviceRecordHelper.
        Objects.requireNonNull(SpringContextUtil.getBean(TaskCallbackHelper.class))
                .callbackSuccess(deviceName, deviceName, serviceId, cmdSeq, deviceType);
    }


    /**
     * 任务回调成功信息
     *
     * @param deviceName 设备名称
     * @param cmdSeq     回调流水
     */
    public void callbackSuccess(String deviceName, String uid, String serviceId, String cmdSeq, String deviceType) {
        // A fresh state marked CALLBACK is written through RattletrapDeviceActivityStateHelper,
        // keyed by device name, type and cmdSeq, with the current time in milliseconds.
        RattletrapDeviceActivityState state = new RattletrapDeviceActivityState();
        state.setDeviceName(deviceName);
        state.setCmdSeq(cmdSeq);
        state.setStatus(TaskStatusLegoEnum.CALLBACK.getStatus());
        state.setTime(DateUtil.currentMilli());
        state.setUid(uid);
        state.setDeviceType(deviceType);
        RattletrapDeviceActivityStateHelper.update(state);

        // The same "*" or exact device-name rule as in the send paths picks which devices get this
        // debug line.
        if ("*".equals(deviceRecordHelper.getDeviceName())) {
            LogUtil.debug(deviceName, ": deviceName={} cmdSeq={}", deviceName, cmdSeq);
        } else if (deviceName.equals(deviceRecordHelper.getDeviceName())) {
            LogUtil.debug(deviceName, "[RATTLETRAP_DEVICE_ACTIVITY][CALLBACK]: deviceName={} cmdSeq={}", deviceName, cmdSeq);
        }
    }

    /**
     * AGV任务是否完成
     *
     * @param deviceActivity
     * @return
     */
    public static boolean completeAgvTask(int debug, RattletrapDeviceActivity deviceActivity) throws Exception {
        // A step counts as complete when the matched command ends at the task's destination. The
        // command's own x/y/z are tried first, then the last curve point.
        boolean complete = false;
        MerlinDeviceCmdInfo merlinDeviceCmdInfo = getActionMatchMerlinDeviceCmdInfo(debug, deviceActivity);
        // null means there is no usable command, or its action differs from the task's first
        // action. The step is then treated as not complete, and nothing is thrown even in debug
        // mode, because the lookup swallows its own assertion errors.
        if (null == merlinDeviceCmdInfo) {
            return false;
        }
        TaskLotharDetailDto taskLotharDetailDto = deviceActivity.getTaskLotharDetailDto();
        // The coordinates are compared with equals, so the values must match exactly, and also in
        // type. A null destination coordinate throws NullPointerException.
        if (taskLotharDetailDto.getDestX().equals(merlinDeviceCmdInfo.getX())
                && taskLotharDetailDto.getDestY().equals(merlinDeviceCmdInfo.getY())
                && taskLotharDetailDto.getDestZ().equals(merlinDeviceCmdInfo.getZ())) {
            complete = true;
        } else if (null != merlinDeviceCmdInfo.getCurvePts() && curveFinish(taskLotharDetailDto, merlinDeviceCmdInfo.getCurvePts())) {
            complete = true;
        }

        // Only device debug mode turns a position mismatch into an exception; normal mode just
        // returns false. The nine collected values fill the nine %s slots: device, task, action
        // list, three task coordinates and three command coordinates.
        if (debug == DebugEnum.DEVICE_DEBUG.getCode() && !complete) {
            List<String> res = Stream.of(deviceActivity.getDeviceName(), deviceActivity.getTaskId(),
                            taskLotharDetailDto.getActions(), taskLotharDetailDto.getDestX(),
                            taskLotharDetailDto.getDestY(), taskLotharDetailDto.getDestZ())
                    .map(Object::toString)
                    .collect(Collectors.toList());
            // The reported command position is the command's own x/y/z when there are no curve
            // points, otherwise the last curve point, matching what was compared above.
            if (null == merlinDeviceCmdInfo.getCurvePts()) {
                res.addAll(Stream.of(merlinDeviceCmdInfo.getX(), merlinDeviceCmdInfo.getY(), merlinDeviceCmdInfo.getZ())
                        .map(Objects::toString)
                        .collect(Collectors.toList()));
            } else {
                List<MerlinDeviceCmdInfo.Pos> curvePts = merlinDeviceCmdInfo.getCurvePts();
                MerlinDeviceCmdInfo.Pos lastPos = curvePts.get(curvePts.size() - 1);
                res.addAll(Stream.of(lastPos.getX(), lastPos.getY(), lastPos.getZ())
                        .map(Objects::toString)
                        .collect(Collectors.toList()));
            }

            throw new Exception(String.format("[AGV_TASK_COMPLETE]: deviceName=%s taskId=%s action=%s taskPos=%s_%s_%s merlinCmdPos=%s_%s_%s the position of " +
                            "merlinDeviceCmdInfo mismatches the taskLotharDetailDto, it hasn't been completed"
                    , res.toArray()));
        }
        return complete;
    }


    /**
     * 获取与taskLotharDetailDto的动作一致的log
     *
     * @param debug
     * @param rattletrapDeviceActivity
     * @return
     */
    private static MerlinDeviceCmdInfo getActionMatchMerlinDeviceCmdInfo(int debug, RattletrapDeviceActivity rattletrapDeviceActivity) throws Exception {
        MerlinDeviceCmdInfo actionMatchMerlinDeviceCmdInfo = null;
        TaskLotharDetailDto taskLotharDetailDto = rattletrapDeviceActivity.getTaskLotharDetailDto();
        List<MerlinDeviceCmdInfo> merlinDeviceCmdInfoList = rattletrapDeviceActivity.getMerlinDeviceCmdInfoList();
        try {
            if (CollectionUtil.isNotEmpty(merlinDeviceCmdInfoList) && null != taskLotharDetailDto) {
                // Only the newest command in the list is checked. Example: command actions [MOVE,
                // LIFT] with task actions [LIFT, …] match on LIFT, but [LIFT, MOVE] give null even
                // though LIFT appears earlier.
                MerlinDeviceCmdInfo merlinDeviceCmdInfo = merlinDeviceCmdInfoList.get(merlinDeviceCmdInfoList.size() - 1);
                actionMatchMerlinDeviceCmdInfo = Objects.equals(merlinDeviceCmdInfo.getAction(), taskLotharDetailDto.getActions().get(0)) ?
                        merlinDeviceCmdInfo : null;
            } else if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                // In debug mode an empty command list or a missing task detail is asserted. The
                // error is caught below, so the method still returns null.
                Assert.notEmpty(merlinDeviceCmdInfoList, "[RATTLETRAP_DEVICE_ACTIVITY]: deviceName={} taskId={} rattletrapDeviceActivity={} merlinDeviceCmdInfoList is nonexistent",
                        rattletrapDeviceActivity.getDeviceName(), rattletrapDeviceActivity.getTaskId(), rattletrapDeviceActivity);
                Assert.notNull(taskLotharDetailDto, "[RATTLETRAP_DEVICE_ACTIVITY]: deviceName={} taskId={} rattletrapDeviceActivity={} taskLotharDetailDto is nonexistent",
                        rattletrapDeviceActivity.getDeviceName(), rattletrapDeviceActivity.getTaskId(), rattletrapDeviceActivity);
            }
            // In debug mode a missing match is also asserted and then caught. If the task detail
            // itself is null, reading its actions throws here, and that is caught too.
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                Assert.notNull(actionMatchMerlinDeviceCmdInfo,
                        "[RATTLETRAP_DEVICE_ACTIVITY]: deviceName={} taskId={} taskAction={} merlinAction={}  rattletrapDeviceActivity=" +
                                "{} the action of rattletrapDeviceActivity mismatches taskLotharDetailDto",
                        rattletrapDeviceActivity.getDeviceName(), rattletrapDeviceActivity.getTaskId(), taskLotharDetailDto.getActions().get(0),
                        merlinDeviceCmdInfoList.stream().map(MerlinDeviceCmdInfo::getAction).collect(Collectors.joining(",")), rattletrapDeviceActivity);
            }
            return actionMatchMerlinDeviceCmdInfo;
        } catch (Exception e) {
            // Every failure, including the debug assertions, ends as a logged error and a null
            // result. The caller sees this only as "not complete".
            LoggerUtil.logError("getActionMatchMerlinDeviceCmdInfo", e);
            return null;
        }
    }


    /**
     * 判断曲线动作是否完成
     *
     * @param posList
     * @return
     */
    private static boolean curveFinish(TaskLotharDetailDto taskLotharDetailDto, List<MerlinDeviceCmdInfo.Pos> posList) {
        // The caller only checks for null, so this expects at least one point; an empty list makes
        // get(-1) throw IndexOutOfBoundsException.
        MerlinDeviceCmdInfo.Pos lastPos = posList.get(posList.size() - 1);
        return taskLotharDetailDto.getDestX().equals(lastPos.getX())
                && taskLotharDetailDto.getDestY().equals(lastPos.getY())
                && taskLotharDetailDto.getDestZ().equals(lastPos.getZ());
    }


    /**
     * 异常流,重新回调
     */
    public static void reCallbackTask(int debug, RattletrapDeviceActivity activity, RattletrapLotharTaskState taskState) throws Exception {
        // The retry path differs from callback: it waits for the timeout, has no monitor-task or
        // debug-mode skip, and sends over HTTP rather than the queue.
        try {
            boolean taskCallbackTimeOut = taskCallBackTimeOut(taskState);

            // Inside the timeout window nothing is resent. This gives the earlier callback time to
            // be confirmed.
            if (!taskCallbackTimeOut) {
                return;
            }

            boolean executerCompleted = completeAgvTask(debug, activity);
            if (!executerCompleted) {
                return;
            }

            RattletrapTaskCallbackPaladin taskCallbackPaladin = createTaskCallbackPaladin(activity);
            // This calls the private HTTP overload, not the public callback, because the argument
            // types differ.
            boolean callbackSuccess = callback(taskCallbackPaladin, activity.getServiceId());
            if (callbackSuccess) {
                // 更新回调时间
                taskState.setTime(DateUtil.currentMilli());
                RattletrapLotharTaskStateHelper.update(taskState);
                log.info("reCallbackTask success {}", taskState);
            }
        } catch (Exception e) {
            LoggerUtil.logError("reCallbackTask",e);
            throw e;
        }
    }

    /**
     * 任务回调超时判断
     *
     * @param activityState
     * @return
     */
    private static boolean taskCallBackTimeOut(RattletrapLotharTaskState activityState) {
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(
                DateUtil.localDateTime(activityState.getTime()),
                now);
        // The check is strictly greater than the timeout. With the default of 50, a state last
        // touched 60 s ago gives true, and one touched exactly 50 s ago gives false.
        return duration.toSeconds() > taskCallbackTimeout;
    }


    /**
     * 任务回调
     *
     * @param paladinTaskCallback
     * @param tuskServiceId       服务ID，用来定位paladin接口的
     * @return
     */
    private static boolean callback(RattletrapTaskCallbackPaladin paladinTaskCallback, Integer tuskServiceId) {
        // The payload is posted as JSON to the "callback" path, with headers chosen by service id.
        String response = OkHttpUtil.getInstance(0).doPostJson(
                LotharUtil.getPaladinUrl("callback"),
                JSON.toJSONString(paladinTaskCallback),
                PaladinHelper.getHeaders(tuskServiceId));

        // A null or unparseable-to-object response leaves resultVo empty and yields false. Only
        // the SUCCESS result code yields true; any other code also gives false.
        HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
        if (!ObjectUtil.isEmpty(resultVo) && ResultEnum.SUCCESS.getCode().equals(resultVo.getCode())) {
            return true;
        }
        return false;
    }


    /**
     * This is the request suffix used when taskCallback builds the service-specific routing key.
     */
    private static final String ROUTING_KEY_TASK_CALLBACK_REQ = "task.callback.serviceId.req";
    /**
     * This topic exchange is used by taskCallback; taskCallback2Lothar publishes to
     * "exchange.task.lothar.topic" instead.
     */
    public static final String EXCHANGE_TOPIC_TASK_REQ = "task.req.topic";

    /**
     * Injected on the bean, so only the instance callbackSuccess can use it directly; the static
     * methods fetch DeviceRecordHelper from the Spring context instead.
     */
    @Autowired
    private DeviceRecordHelper deviceRecordHelper;

}
