/*
 * Consumes device-activity request messages from RabbitMQ, logs any incoming trace span, and turns
 * "paladin" area activities (apply to enter or notice to leave an area) into a DeviceChain record.
 * Control runs onMessage → doPaladinSource → doDeviceActivity → doDeviceActivity4Area →
 * doApplyEntryDeviceActivity or doNoticeLeaveDeviceActivity → createDeviceChain. There the chain
 * is filled from the area config and an optional data config. It is stored in
 * ExecutingDeviceChainHelper and answered on the channel only when no chain is already executing
 * for that device. Failures surface as alarms: RD0008 for the whole message, RD0006 for the
 * activity type and RD0007 for the reply, each cleared again when that step succeeds.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.common.map.enums.MapAreaTypeEnum;
import com.melrerel.common.middleware.googledapper.dto.TuskDapperAnnotation;
import com.melrerel.common.middleware.googledapper.dto.TuskDapperSpan;
import com.melrerel.common.middleware.googledapper.enums.TuskDapperAnnotationNameEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.middleware.rabbitmq.util.RabbitUtil;
import com.melrerel.common.rabbitmq.helper.RabbitHelper;
import com.melrerel.common.task.constants.PaladinConstant;
import com.melrerel.common.task.enums.LiteFlowChainModeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.RattletrapGoogleDapperUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.DeviceChainConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.ExecutingDeviceChainHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.debug.enums.DebugEnum;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description 设备活动请求消息监听
 */
@Component
public class DeviceActivityReqListener implements ChannelAwareMessageListener {

    private static final Logger log = LoggerFactory.getLogger(DeviceActivityReqListener.class);


    /**
     * Area types that get a readable phrase in getDeviceChainName; an area type absent from this
     * map leaves the chain name without an action phrase.
     */
    private final Map<Integer, String> AREA_DESCRIPTIONS = new HashMap<Integer, String>() {{
        put(MapAreaTypeEnum.TRAFFIC_CONTROL.getKey(), "traffic control zone");
        put(MapAreaTypeEnum.AUTO_DOOR.getKey(), "automatic door");
        put(MapAreaTypeEnum.ELEVATOR.getKey(), "elevator");
    }};

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;

    @Autowired
    private RattletrapGoogleDapperUtil rattletrapGoogleDapperUtil;

    /**
     * Raises and clears the per-device alarms RD0006 (activity type) and RD0007 (reply), keyed by
     * the "rattletrap" source, a device name and a device type.
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    /**
     * Handles the service-level RD0008 alarm, keyed by a "deviceId=<name>" header, which tracks
     * whether a whole message was processed.
     */
    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Override
    public void onMessage(Message message, Channel channel) {
        // 全链路日志
        String deviceId = "deviceId";
        // deviceId starts as the literal "deviceId" so the alarm text in the catch block has a
        // value even when parsing fails before deviceName is read.
        try {
            MessageProperties messageProperties = message.getMessageProperties();
            // The optional "tusk-dapper" header carries a JSON trace span; when it is absent or
            // parses to null, tracing is skipped and processing continues.
            String tuskDapper = (String) messageProperties.getHeader("tusk-dapper");
            TuskDapperSpan tuskDapperSpan = JSON.parseObject(tuskDapper, TuskDapperSpan.class);
            if (null != tuskDapperSpan) {
                // The derived span is logged with a SERVER_RECEIVE annotation marking that this
                // consumer received the message.
                TuskDapperSpan newTuskDapperSpan = rattletrapGoogleDapperUtil.getTuskDapperSpan(tuskDapperSpan);
                TuskDapperAnnotation tuskDapperAnnotation = rattletrapGoogleDapperUtil
                        .getTuskDapperAnnotation(TuskDapperAnnotationNameEnum.SERVER_RECEIVE.getKey());
                newTuskDapperSpan.getTuskAnnotations().add(tuskDapperAnnotation);
                LoggerUtil.logInfo(newTuskDapperSpan);
            }

            String msg = new String(message.getBody());
            log.trace("[AMQP][ACCEPT]: message={}", msg);
            JSONObject srcJson = JSON.parseObject(msg);
            // deviceName from the body replaces the placeholder only when present, and it is what
            // the RD0008 alarm key names.
            deviceId = null == srcJson.getString("deviceName") ? deviceId : srcJson.getString("deviceName");
            // Only messages whose source is "paladin" are handled, in NORMAL debug mode; other
            // sources go straight to the RD0008 clear with no other work.
            if ("paladin".equals(srcJson.getString("source"))) {
                doPaladinSource(DebugEnum.NORMAL.getCode(), srcJson, channel);
            }

            // 告警
            tuskServiceAlarmHelper.removeSpecialHeaderAlarm("deviceId=" + deviceId, PlatformAlarmEnum.RD0008.getCode());
        } catch (Exception e) {
            // Every exception from parsing or handling ends here: it raises RD0008 with the device
            // id and message and is logged, and nothing is rethrown, so onMessage itself never
            // fails.
            String msg = String.format("deviceId=%s exception=%s", deviceId, e.getMessage());
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RD0008.getCode());
            LoggerUtil.logError("onMessage", e);
        }

    }

    /**
     * Round-trips srcJson through a JSON string to bind it to RattletrapDeviceActivity. Only type
     * "activity" is handled; a missing type makes the String switch throw NullPointerException,
     * which onMessage turns into RD0008. An unknown type raises RD0006 and, only in DEVICE_DEBUG
     * mode, also throws so the caller sees the failure.
     */
    public void doPaladinSource(int debug, JSONObject srcJson, Channel channel) throws Exception {
        String absDeviceType = srcJson.getString("type");
        RattletrapDeviceActivity deviceActivity = JSON.parseObject(JSON.toJSONString(srcJson), RattletrapDeviceActivity.class);
        switch (absDeviceType) {
            case "activity":
                // RD0006 is cleared only after doDeviceActivity returns normally; any exception
                // skips the clear and leaves an earlier RD0006 in place.
                doDeviceActivity(debug, deviceActivity, srcJson, channel);
                // 告警
                deviceAlarmReqListener.removeDeviceAlarm("rattletrap", deviceActivity.deviceName, deviceActivity.getDeviceType(),
                        PlatformAlarmEnum.RD0006.getCode());
                break;
            default:
                String msg = "未知的设备活动类型: " + absDeviceType;
                // 告警 设备活动异常
                JSONObject activityAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceActivity.deviceName, deviceActivity.getDeviceType(),
                        PlatformAlarmEnum.RD0006.getCode(), deviceActivity.getTaskId(), deviceActivity.getName(), msg);
                deviceAlarmReqListener.updateDeviceAlarm("rattletrap", srcJson.getString("deviceName"), srcJson.getString("deviceType"),
                        activityAlarm);
                log.error("[DEVICE_ACTIVITY]: absDeviceType={} is invalid {}", absDeviceType, absDeviceType);
                // 调试版本
                if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                    throw new Exception(
                            String.format("[DEVICE_ACTIVITY]: deviceName=%s absDeviceType=%s is invalid", deviceActivity.deviceName,
                                    absDeviceType));
                }
                break;
        }
    }

    /**
     * Only activities triggered by "merlinArea" are supported; any other triggered type throws,
     * which reaches onMessage as RD0008 and skips the RD0006 clear.
     */
    private void doDeviceActivity(int debug, RattletrapDeviceActivity deviceActivity, JSONObject srcJson, Channel channel) throws Exception {
        if ("merlinArea".equals(deviceActivity.getTriggeredType())) {
            doDeviceActivity4Area(debug, deviceActivity, channel);
        } else {
            throw new Exception("unknown deviceActivity, deviceName=" + deviceActivity.getDeviceName());
        }
    }

    /**
     * 区域设备
     */
    private void doDeviceActivity4Area(int debug, RattletrapDeviceActivity requestDeviceActivity, Channel channel) throws Exception {
        // 获取当前区域码
        String areaCode = requestDeviceActivity.getAreaCode();
        // 区域设备
        MapDeviceConfig areaDeviceConfig = MapDeviceConfigHelper.getOneByArea(areaCode);
        // 区域设备不存在
        if (null == areaDeviceConfig) {
            // A missing area config is logged and the activity dropped with no reply; DEVICE_DEBUG
            // mode throws instead so the caller learns the config must be synchronized.
            log.warn("[MAP_DEVICE_CONFIG]: code={} is null", areaCode);
            // 调试版本
            if (debug == DebugEnum.DEVICE_DEBUG.getCode()) {
                throw new RuntimeException(String.format(
                        "[MAP_DEVICE_CONFIG]: code=%s deviceConfig is nonexistent, please check or synchronize rattletrap first", areaCode));
            }
            return;
        }

        // 获取请求数据
        JSONObject request = JSON.parseObject(requestDeviceActivity.getRequest());
        // 获取cmd
        JSONObject cmd = request.getJSONObject("cmd");

        // The request string is parsed as JSON whose cmd.infoObj holds the area instruction;
        // without infoObj nothing is done, and codes other than APPLY_ENTRY and NOTICE_LEAVE are
        // ignored as well.
        JSONObject info = (JSONObject) cmd.get("infoObj");
        if (info == null) {
            return;
        }
        // 申请进入
        if (PaladinConstant.MerlinAreaInfoCode.APPLY_ENTRY.equals(info.getInteger("code"))) {
            doApplyEntryDeviceActivity(areaDeviceConfig, requestDeviceActivity, cmd, channel);
        } else if (PaladinConstant.MerlinAreaInfoCode.NOTICE_LEAVE.equals(info.getInteger("code"))) {
            // 通知离开
            doNoticeLeaveDeviceActivity(areaDeviceConfig, requestDeviceActivity, cmd, channel);
        }
    }

    /**
     * 通知离开
     */
    private void doNoticeLeaveDeviceActivity(MapDeviceConfig areaDeviceConfig, RattletrapDeviceActivity requestDeviceActivity, JSONObject cmd,
            Channel channel) throws Exception {
        DeviceChain newDeviceChain = new DeviceChain();
        // Name and type come from the data config when infoObj has a dataCode, otherwise from the
        // area config; an unknown dataCode throws from getDeviceName before anything is stored.
        // Only the mode passed on differs from doApplyEntryDeviceActivity.
        try {
            // 获取当前deviceName
            String deviceName = getDeviceName(areaDeviceConfig, cmd);
            newDeviceChain.setDeviceName(deviceName);
            // 获取当前deviceType
            String deviceType = getDeviceType(areaDeviceConfig, cmd);
            newDeviceChain.setDeviceType(deviceType);
            // 保存
            Objects.requireNonNull(SpringContextUtil.getBean(DeviceActivityReqListener.class))
                    .createDeviceChain(deviceName, deviceType, newDeviceChain, cmd, areaDeviceConfig, requestDeviceActivity,
                            LiteFlowChainModeEnum.NOTICE_LEAVE.getMode(), requestDeviceActivity.getUuid(), channel);

        } catch (Exception e) {
            // Logged under this method's name and rethrown, so the failure reaches doPaladinSource
            // and onMessage.
            LoggerUtil.logError("doNoticeLeaveDeviceActivity", e);
            throw e;
        }
    }

    /**
     * 申请进入
     */
    private void doApplyEntryDeviceActivity(MapDeviceConfig areaDeviceConfig, RattletrapDeviceActivity requestDeviceActivity, JSONObject cmd,
            Channel channel) throws Exception {
        DeviceChain newDeviceChain = new DeviceChain();
        // createDeviceChain is called on the bean fetched from the Spring context rather than on
        // this, so a Spring proxy around the bean, such as one applying @TuskRedissonLock, sees
        // the call; a call through this would bypass the proxy.
        try {
            // 获取当前deviceName
            String deviceName = getDeviceName(areaDeviceConfig, cmd);
            newDeviceChain.setDeviceName(deviceName);
            // 获取当前deviceType
            String deviceType = getDeviceType(areaDeviceConfig, cmd);
            newDeviceChain.setDeviceType(deviceType);
            // 保存
            Objects.requireNonNull(SpringContextUtil.getBean(DeviceActivityReqListener.class))
                    .createDeviceChain(deviceName, deviceType, newDeviceChain, cmd, areaDeviceConfig, requestDeviceActivity,
                            LiteFlowChainModeEnum.APPLY_ENTRY.getMode(), requestDeviceActivity.getUuid(), channel);

        } catch (Exception e) {
            // Rethrowing makes doPaladinSource skip the RD0006 clear and onMessage record RD0008.
            LoggerUtil.logError("doApplyEntryDeviceActivity", e);
            throw e;
        }
    }

    /**
     * 创建任务记录
     */
    @TuskRedissonLock(key1 = "#deviceName", key2 = "#deviceType")
    public void createDeviceChain(String deviceName, String deviceType, DeviceChain newDeviceChain, JSONObject cmd,
            MapDeviceConfig areaDeviceConfig, RattletrapDeviceActivity requestDeviceActivity, Integer mode, String uuid, Channel channel)
            throws Exception {
        // @TuskRedissonLock is keyed on deviceName and deviceType, so the filling below and the
        // executing-chain check run per device under that key. triggeredType is "merlinData" when
        // infoObj has a known dataCode and "merlinArea" when it has none.
        String triggeredType = getTriggeredType(cmd);
        newDeviceChain.setTriggeredType(triggeredType);

        // 设置liteFlowChainName
        String chainId = DeviceChainConfigHelper.getChainId(deviceName, String.valueOf(mode));
        newDeviceChain.setLiteFlowChainName(chainId);
        // 设置当前mode
        newDeviceChain.setMode(mode);
        newDeviceChain.setUuid(requestDeviceActivity.getUuid());
        newDeviceChain.setCmd_seq(requestDeviceActivity.cmd_seq);
        // time is the current epoch milliseconds when the chain is built; uuid, cmd_seq and
        // serviceId are copied from the request activity.
        newDeviceChain.setTime(DateUtil.currentMilli());
        newDeviceChain.setSource("paladin");
        newDeviceChain.setServiceId(requestDeviceActivity.serviceId);

        // 设置type
        newDeviceChain.setType("chain");
        // 设置chain的名字
        String deviceChainName = getDeviceChainName(areaDeviceConfig.getAreaType(), cmd, mode);
        newDeviceChain.setName(deviceChainName);
        // 赋值areaCode dataCode
        updateMapCode(areaDeviceConfig, newDeviceChain, cmd);
        //赋值xyz
        updateXyz(newDeviceChain, cmd);
        // 获取历史DeviceChain
        DeviceChain oldDeviceChain = ExecutingDeviceChainHelper.getOne(deviceName, deviceType);
        // 第一次，或者上次执行结束,需要添加任务
        if (null == oldDeviceChain) {
            // A new chain is stored and answered only when none is executing for this name and
            // type; if one exists, the new chain is discarded and no reply is sent for this
            // request.
            ExecutingDeviceChainHelper.update(newDeviceChain);
            LogUtil.debug(deviceName, "[DEVICE_CHAIN][UPDATE]: deviceName={} {}", newDeviceChain.getDeviceName(), newDeviceChain);
            //回复设备活动请求
            replyMsg(newDeviceChain.getServiceId().toString(), newDeviceChain.areaCode, newDeviceChain.type, uuid, newDeviceChain.cmd_seq, channel);
        }
    }

    /**
     * Coordinates are copied only when infoObj has all of x, y and z; a partial set leaves the
     * chain's x, y and z unset.
     */
    private void updateXyz(DeviceChain deviceChain, JSONObject cmd) {
        JSONObject info = (JSONObject) cmd.get("infoObj");
        if (null != info && null != info.getInteger("x") && null != info.getInteger("y") && null != info.getInteger("z")) {
            deviceChain.setX(info.getInteger("x"));
            deviceChain.setY(info.getInteger("y"));
            deviceChain.setZ(info.getInteger("z"));
        }

    }

    /**
     * 生成DeviceChainName
     */
    private String getDeviceChainName(Integer areaType, JSONObject cmd, Integer mode) {
        // 拼接结果
        StringBuilder deviceChainName = new StringBuilder();

        // Example: robots ["R1"], APPLY_ENTRY and area type ELEVATOR give "["R1"] apply to enter
        // the elevator."; with no robots and an area type absent from AREA_DESCRIPTIONS the result
        // is the empty string. NOTICE_LEAVE uses the phrase "apply to leave".
        if (null != cmd.getJSONArray("robots")) {
            deviceChainName.append(cmd.getJSONArray("robots").toString()).append(" ");
        }
        String action = null;
        if (LiteFlowChainModeEnum.APPLY_ENTRY.getMode().equals(mode)) {
            action = "apply to enter";
        } else if (LiteFlowChainModeEnum.NOTICE_LEAVE.getMode().equals(mode)) {
            action = "apply to leave";
        }
        if (action != null && AREA_DESCRIPTIONS.containsKey(areaType)) {
            deviceChainName.append(action).append(" the ").append(AREA_DESCRIPTIONS.get(areaType)).append(".");
        }
        return deviceChainName.toString();
    }

    /**
     * 赋值areaCode dataCode
     */
    private void updateMapCode(MapDeviceConfig areaDeviceConfig, DeviceChain deviceChain, JSONObject cmd) throws Exception {
        // 设置当前区域码
        deviceChain.setAreaCode(areaDeviceConfig.getCode());
        // 获取数据码
        String dataCode = ((JSONObject) cmd.get("infoObj")).getString("dataCode");
        // Without a dataCode only the area code is set; a dataCode with no config throws, aborting
        // createDeviceChain before the chain is stored.
        if (StringUtil.isEmpty(dataCode)) {
            return;
        }
        // 查询数据码对应的设备码
        MapDeviceConfig dataDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
        if (null == dataDeviceConfig) {
            String msg = String.format("[MAP_DEVICE_CONFIG]: code=%s is null", dataCode);
            throw new Exception(msg);
        }
        // 设置当前数据码
        deviceChain.setDataCode(dataDeviceConfig.getCode());
    }

    /**
     * Uses the same dataCode lookup as getDeviceType and getDeviceName, each running its own
     * MapDeviceConfigHelper query; here only the config's existence matters for choosing
     * "merlinData".
     */
    private String getTriggeredType(JSONObject cmd) throws Exception {
        // 获取数据码
        String dataCode = ((JSONObject) cmd.get("infoObj")).getString("dataCode");
        if (StringUtil.isEmpty(dataCode)) {
            return "merlinArea";
        }

        // 查询数据码对应的地图数据码
        MapDeviceConfig dataDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
        if (null == dataDeviceConfig) {
            String msg = String.format("[MAP_DEVICE_CONFIG]: code=%s is null", dataCode);
            throw new Exception(msg);
        }
        return "merlinData";
    }

    /**
     * 获取设备类型
     */
    private String getDeviceType(MapDeviceConfig areaDeviceConfig, JSONObject cmd) throws Exception {
        // 获取数据码
        String dataCode = ((JSONObject) cmd.get("infoObj")).getString("dataCode");
        // With no dataCode the area config's device type is used, otherwise the data config's;
        // getDeviceName follows the same rule for the name, so both come from the same kind of
        // config.
        if (StringUtil.isEmpty(dataCode)) {
            return areaDeviceConfig.getDeviceType();
        }
        // 查询数据码对应的设备数据
        MapDeviceConfig dataDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
        if (null == dataDeviceConfig) {
            String msg = String.format("[MAP_DEVICE_CONFIG]: code=%s is null", dataCode);
            throw new Exception(msg);
        }
        return dataDeviceConfig.getDeviceType();
    }

    /**
     * 获取设备名
     */
    private String getDeviceName(MapDeviceConfig areaDeviceConfig, JSONObject cmd) throws Exception {
        // 获取数据码
        String dataCode = ((JSONObject) cmd.get("infoObj")).getString("dataCode");
        if (StringUtil.isEmpty(dataCode)) {
            return areaDeviceConfig.getDeviceName();
        }
        // 查询数据码对应的设备数据
        MapDeviceConfig dataDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
        if (null == dataDeviceConfig) {
            String msg = String.format("[MAP_DEVICE_CONFIG]: code=%s is null", dataCode);
            throw new Exception(msg);
        }
        return dataDeviceConfig.getDeviceName();
    }

    /**
     * 应答
     */
    private void replyMsg(String serviceId, String deviceName, String deviceType, String uuid, String cmdSeq, Channel channel) {
        // With a null channel no reply is published and no RD0007 alarm is touched.
        if(channel != null){
            // The routing key is built from serviceId, and the reply goes to the
            // "device.req.topic" exchange as an HttpResult success wrapping deviceName, uuid and
            // cmd_seq.
            String routingKey = RabbitUtil.RoutingKey.getDeviceActivity(serviceId, "device.activity.serviceId.req.reply");
            JSONObject msg = new JSONObject();
            msg.put("deviceName", deviceName);
            msg.put("uuid", uuid);
            msg.put("cmd_seq", cmdSeq);
            try {
                LogUtil.trace(deviceName, "[DEVICE_ACTIVITY][REPLY][SEND][START]: deviceName={} uuid={}", deviceName, uuid);
                channel.basicPublish("device.req.topic", routingKey, RabbitHelper.getDefaultProperties(), JSON.toJSONString(HttpResult.success(msg)).getBytes());
                LogUtil.trace(deviceName, "[DEVICE_ACTIVITY][REPLY][SEND][SUCCESS]: deviceName={} uuid={}", deviceName, uuid);
                // 清除告警
                deviceAlarmReqListener.removeDeviceAlarm("rattletrap", deviceName, deviceType, PlatformAlarmEnum.RD0007.getCode());
            } catch (IOException e) {
                // A publish IOException raises RD0007 with serviceId and the error text and is
                // logged but not rethrown, so the chain stays stored even though the reply failed.
                String detail = "deviceName=" + deviceName + "应答设备活动异常：" + e.getMessage();
                JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, PlatformAlarmEnum.RD0007.getCode(), null, null,
                        "serviceId=" + serviceId, detail);
                deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceName, deviceType, deviceAlarm);
                LoggerUtil.logError("replayMsg", e);
            }
        }
    }
}
