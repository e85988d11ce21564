/*
 * Decides whether an elevator step in a device chain should run a generated close-door,
 * release-control or apply-control activity instead of the configured one, and builds those
 * activities. getExecutingActivity4Elevator tries needCloseEleDoor, then needReleaseEle, then
 * needEleControl, and the first check that returns true decides the result; if none does, the
 * configured activity comes back unchanged. The checks read runtime params through
 * RattletrapInitHelper, live device and AGV status, and per-activity completion state. Generated
 * activities use "<deviceId><suffix>" as both name and uid, so their completion state can be
 * looked up later under that uid.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.task.enums.LiteFlowChainModeEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;

import java.util.List;
import java.util.Objects;

/**
 * 电梯设备流程辅助工具类
 * 1.电梯控制设备活动
 * 2.电梯释放控制设备活动
 * 3.电梯关门流程
 */

public class ElevatorFlowHelper {

    /**
     * Elevator control device types; release applies only to these, while apply-control accepts
     * these or the door types.
     */
    public static final List<String> ELE_CONTROL_TYPE = List.of("ELEVATOR-CONTROL","TUSK-ELEVATOR-CONTROL");
    /**
     * Elevator door types; the close-door check starts by requiring one of these.
     */
    public static final List<String> ELE_DOOR_TYPE = List.of("ELEVATOR-DOOR","TUSK-ELEVATOR-DOOR");
    /**
     * Suffix for the close-door activity, appended to the device id for UDP or to the device name
     * for the configured lookup.
     */
    public static final String CLOSE_DOOR = "_CLOSE_DOOR";

    public static final String RELEASE = "_RELEASE";

    public static final String APPLY = "_APPLY";
    /**
     * 按照约定,电梯关门设备名称为"电梯控制设备名_CLOSE_DOOR"
     *
     * @param deviceChain 设备链
     * @return 是否需要电梯关门
     * @throws Exception 异常
     */
    public static boolean needCloseEleDoor(RattletrapDeviceChain deviceChain) throws Exception{

        // 不是电梯门设备 不需要电梯关门
        if(!ELE_DOOR_TYPE.contains(deviceChain.getDeviceType())){
            return false;
        }
        // 根据配置文件获取是否需要电梯关门
        Object o = RattletrapInitHelper.getParam("close_door_in_ele");
        if(ObjectUtil.isNull(o)){
            return false;
        }
        // Boolean.valueOf is true only for "true" in any letter case, so a value such as "1" or
        // "yes" turns closing off.
        boolean closeDoorInEle = Boolean.valueOf(o.toString());

        if(!closeDoorInEle){
            return false;
        }

        //流程活动类型需要是区域进入
        if (!Objects.equals(LiteFlowChainModeEnum.APPLY_ENTRY.getMode(), RattletrapLiteFlowHelper.getAreaActivityType(deviceChain))) {
            return false;
        }

        //只有在电梯里面才关门
        if (!beInEle(deviceChain)) {
            return false;
        }

        return true;

    }

    /**
     * 判断是否需要释放电梯（释放UDP）
     *
     * @param deviceChain    设备链
     * @param deviceActivity 配置设备活动
     * @throws Exception 异常
     */
    public static boolean needReleaseEle(RattletrapDeviceChain deviceChain, RattletrapDeviceActivity deviceActivity) throws Exception {

        //设备名称
        String deviceName = deviceChain.getDeviceName();

        //设备类型
        String deviceType = deviceChain.getDeviceType();

        // Release is only generated when the "agv_mode" param is true.
        if(!isAgvMode()){
            return false;
        }
        //只有电梯控制设备才有释放操作
        if (!ELE_CONTROL_TYPE.contains(deviceType)) {
            return false;
        }
        //只有UDP设备才有电梯释放操作
        if (!ProtocolTypeEnum.UDP.getType().equals(deviceActivity.getProtocol())) {
            return false;
        }

        //电梯只在离开活动的时候候判断是否需要释放
        if (!Objects.equals(LiteFlowChainModeEnum.NOTICE_LEAVE.getMode(), RattletrapLiteFlowHelper.getAreaActivityType(deviceChain))) {
            return false;
        }
        //获取活动请求
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest().toString());
        String msgType = request.getString("msg_type");
        // Release is only tied to a configured CLOSE step, so other leave activities run
        // unchanged.
        if (!StringUtil.equals(msgType, "CLOSE")) {
            return false;
        }
        // 如果已经是取消了控制，就不需要再释放
        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceName, deviceType);
        String controlState = deviceStatus.getString("control_state");
        // An elevator already reporting "UnControl" needs no release.
        if ("UnControl".equals(controlState)) {
            return false;
        }

        // Completion is looked up by the configured activity's uid and the chain's current command
        // sequence.
        RattletrapDeviceActivityState activityState = RattletrapDeviceActivityStateHelper.getOne(deviceName, deviceType, deviceActivity.getUid());
        // Release is generated only after the configured CLOSE finished for this sequence; with no
        // stored state the result is false.
        if(!ObjectUtil.isNull(activityState) && RattletrapDeviceActivityStateHelper.checkCompletion(activityState, RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain))){
            return true;
        }
        return false;
    }

    /**
     * 判断是否需要申请控制电梯
     *
     * @param deviceChain    设备链
     * @param deviceActivity 配置设备活动
     * @throws Exception 异常
     */
    public static boolean needEleControl(RattletrapDeviceChain deviceChain, RattletrapDeviceActivity deviceActivity) throws Exception {

        //设备类型
        String deviceType = deviceChain.getDeviceType();

        //设备名称
        String deviceName = deviceChain.getDeviceName();

        // Applying for control also requires AGV mode.
        if(!isAgvMode()){
            return false;
        }

        //只有电梯设备才有申请控制和电梯释放状态
        if (!ELE_CONTROL_TYPE.contains(deviceType) && !ELE_DOOR_TYPE.contains(deviceType)) {
            return false;
        }

        //只有UDP设备才有电梯和释放操作
        if (!ProtocolTypeEnum.UDP.getType().equals(deviceActivity.getProtocol())) {
            return false;
        }

        //获取活动请求
        JSONObject request = JSONObject.parseObject(deviceActivity.getRequest().toString());
        // A configured RELEASE request is never swapped for an apply.
        if (StringUtil.equals(request.getString("msg_type"), "RELEASE")) {
            return false;
        }

        JSONObject deviceStatus = RattletrapLiteFlowHelper.getDeviceStatus(deviceName, deviceType);

        //如果电梯没有被控制，才需要申请
        String controlState = deviceStatus.getString("control_state");
        // Any control_state other than exactly "InControl", including a missing one, leads to an
        // apply.
        if ("InControl".equals(controlState)) {
            return false;
        }
        return true;


    }

    /**
     * 判断agv是否在电梯里面
     *
     * @param deviceChain 设备链
     */
    private static boolean beInEle(RattletrapDeviceChain deviceChain) {
        // Only the first robot of the activity is checked.
        List<String> robots = RattletrapLiteFlowHelper.getActivityRobots(deviceChain);
        Assert.notEmpty(robots, "[DEVICE_CHAIN]:robots is empty");
        // With two robots listed, such as "A1" and "A2", only "A1" is looked up.
        String agvNo = robots.get(0);
        // 如果Agv在电梯中，那么需要等电梯门关闭，才可继续其他活动
        JSONObject agvStatus = DeviceStatusReqListener.getByAgvNo(agvNo);
        Assert.notNull(agvStatus, "deviceName={} deviceStatus is nonexistent", agvNo);
        // b_in_ele must equal 1 for the AGV to count as inside the elevator.
        return agvStatus.getInteger("b_in_ele").intValue() == 1;
    }

    /**
     * 创建电梯关门配置（UDP）
     *
     * @param deviceName      设备名称
     * @param deviceType      设备类型
     * @param deviceActivity  配置设备活动
     * @return 创建的设备活动配置
     * @throws Exception 异常
     */
    public static RattletrapDeviceActivity createEleUdpCloseDoorActivity(String deviceName, String deviceType, RattletrapDeviceActivity deviceActivity) throws Exception {
        // 设备配置

        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceType, deviceName);
        //设备活动配置
        RattletrapDeviceActivity newDeviceActivity = new RattletrapDeviceActivity();

        //设备名称
        newDeviceActivity.setDeviceName(deviceName);
        //设备类型
        newDeviceActivity.setDeviceType(deviceType);
        //活动名称
        String activityName = deviceConfig.getDeviceId() + ElevatorFlowHelper.CLOSE_DOOR;
        // For device id "12" both name and uid become "12_CLOSE_DOOR", the uid under which
        // getExecutingActivity4Elevator later reads completion state.
        newDeviceActivity.setName(activityName);
        //活动ID
        newDeviceActivity.setUid(activityName);

        // 请求信息
        JSONObject request = new JSONObject();
        request.put("msg_type", "CLOSE");
        // dev_type is fixed to ELEVATOR-CONTROL even when the chain's device type is a door type.
        request.put("dev_type", "ELEVATOR-CONTROL");
        // The device id must be numeric; Integer.valueOf throws NumberFormatException otherwise.
        request.put("id", Integer.valueOf(deviceConfig.getDeviceId()));
        // Only door 0 is asked to close.
        request.put("door", new int[]{0});

        // 响应
        JSONObject response = new JSONObject();
        // Expected-response rule: doorStat0 compared against 'CLOSED'.
        response.put("doorStat0", "=='CLOSED'");
        //请求信息
        newDeviceActivity.setRequest(request.toJSONString());
        //响应信息
        newDeviceActivity.setResponse(response.toJSONString());
        //活动协议类型
        newDeviceActivity.setProtocol(deviceActivity.getProtocol());

        // The protocol is copied from the configured activity; all other fields are built here.
        return newDeviceActivity;
    }


    /**
     * 创建电梯释放配置
     *
     * @param deviceName      设备名称
     * @param deviceType      设备类型
     * @param configDeviceActivity  配置设备活动
     * @return 创建的设备活动配置
     * @throws Exception 异常
     */
    public static RattletrapDeviceActivity createEleUdpReleaseActivity(String deviceName, String deviceType, RattletrapDeviceActivity configDeviceActivity) throws Exception {
        // 设备配置
        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceType, deviceName);
        //设备活动配置
        RattletrapDeviceActivity newDeviceActivity = new RattletrapDeviceActivity();

        //设备名称
        newDeviceActivity.setDeviceName(deviceName);
        //设备类型
        newDeviceActivity.setDeviceType(deviceType);
        //活动名称
        String activityName = deviceConfig.getDeviceId() + ElevatorFlowHelper.RELEASE;
        // For device id "12" this gives "12_RELEASE" as both name and uid.
        newDeviceActivity.setName(activityName);
        //活动ID
        newDeviceActivity.setUid(activityName);

        // 请求信息
        JSONObject request = new JSONObject();
        request.put("msg_type", "RELEASE");
        request.put("dev_type", "ELEVATOR-CONTROL");
        // Like the close-door request, this needs a numeric device id.
        request.put("id", Integer.valueOf(deviceConfig.getDeviceId()));

        // 响应
        JSONObject response = new JSONObject();
        // Release counts as done once control_state reads 'UnControl'.
        response.put("control_state", "=='UnControl'");

        newDeviceActivity.setRequest(request.toJSONString());
        newDeviceActivity.setResponse(response.toJSONString());
        //活动协议类型
        newDeviceActivity.setProtocol(configDeviceActivity.getProtocol());

        return newDeviceActivity;
    }

    /**
     * 创建电梯绑定配置
     *
     * @param deviceName      设备名称
     * @param deviceType      设备类型
     * @param configDeviceActivity  配置设备活动
     * @return 创建的设备活动配置
     * @throws Exception 异常
     */
    public static RattletrapDeviceActivity createEleUdpControlActivity(String deviceName, String deviceType, RattletrapDeviceActivity configDeviceActivity) throws Exception {
        // 设备配置
        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getDeviceConfig(deviceType, deviceName);
        //设备活动配置
        RattletrapDeviceActivity newDeviceActivity = new RattletrapDeviceActivity();

        //设备名称
        newDeviceActivity.setDeviceName(deviceName);
        //设备类型
        newDeviceActivity.setDeviceType(deviceType);
        //活动名称
        String activityName = deviceConfig.getDeviceId() + ElevatorFlowHelper.APPLY;
        // For device id "12" this gives "12_APPLY" as both name and uid.
        newDeviceActivity.setName(activityName);
        //活动ID
        newDeviceActivity.setUid(activityName);

        // 请求信息
        JSONObject request = new JSONObject();
        request.put("msg_type", "APPLY");
        request.put("dev_type", "ELEVATOR-CONTROL");
        // parseInt accepts the same numeric ids as Integer.valueOf in the other builders.
        request.put("id", Integer.parseInt(deviceConfig.getDeviceId()));

        // 响应
        JSONObject response = new JSONObject();
        // Apply counts as done once control_state reads 'InControl'.
        response.put("control_state", "=='InControl'");

        newDeviceActivity.setRequest(request.toJSONString());
        newDeviceActivity.setResponse(response.toJSONString());
        //活动协议类型
        newDeviceActivity.setProtocol(configDeviceActivity.getProtocol());

        return newDeviceActivity;
    }


    /**
     * 判断是否是电梯门关闭
     *
     * @param deviceType     设备类型
     * @param deviceActivity 设备活动配置
     */
    public static boolean IsCloseDoorOutEle(String deviceType,RattletrapDeviceActivity deviceActivity) {

        // 判断逻辑：如果msg_type本身为CLOSE，那么就是关门
        String request = deviceActivity.getRequest();
        // The request is parsed before the type and protocol checks, so parsing also runs for
        // devices that are then rejected.
        JSONObject requestJson = JSONObject.parseObject(request);

        if(!ELE_CONTROL_TYPE.contains(deviceType)){
            return false;
        }

        //只有UDP设备才有电梯关门操作
        if (!ProtocolTypeEnum.UDP.getType().equals(deviceActivity.getProtocol())) {
            return false;
        }

        // Only the request's own msg_type decides; nothing about the AGV's position is checked
        // here.
        return "CLOSE".equals(requestJson.getString("msg_type"));
    }


    /**
     * 判断是否是电梯释放
     *
     * @param deviceType     设备类型
     * @param deviceActivity 设备活动配置
     */
    public static boolean isReleaseControl(String deviceType, RattletrapDeviceActivity deviceActivity) {

        // 判断逻辑：如果msg_type本身为RELEASE，那么就是释放
        String request = deviceActivity.getRequest();
        JSONObject requestJson = JSONObject.parseObject(request);

        if(!ELE_CONTROL_TYPE.contains(deviceType)){
            return false;
        }
        //只有UDP设备才有电梯释放操作
        if (!ProtocolTypeEnum.UDP.getType().equals(deviceActivity.getProtocol())) {
            return false;
        }

        // Same shape as the close-door test, matching "RELEASE" instead.
        return "RELEASE".equals(requestJson.getString("msg_type"));
    }

    /**
     * 获取要执行的电梯相关的设备活动配置
     *
     * @param deviceChain      设备链表
     * @param configDeviceActivity 配置设备活动
     * @return 设备活动配置
     * @throws Exception 异常
     */
    public static RattletrapDeviceActivity getExecutingActivity4Elevator(RattletrapDeviceChain deviceChain, RattletrapDeviceActivity configDeviceActivity) throws Exception {
        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        String chainId = deviceChain.getChainId();
        // The command sequence is read once and used for the close-door completion check below.
        String cmdSeq = RattletrapLiteFlowHelper.getActivityCmdSeq(deviceChain);

        // The order of these checks matters: once close-door applies, the release and apply
        // branches are not tried.
        if (ElevatorFlowHelper.needCloseEleDoor(deviceChain)) {
            //判断是否需要电梯关门
            RattletrapDeviceActivity deviceActivity = null;
            // UDP elevators get a generated request; other protocols must have a configured
            // activity named after the device.
            if (ObjectUtil.equals(configDeviceActivity.getProtocol(), ProtocolTypeEnum.UDP.getType())) {
                // 如果是UDP，那么从活动创建并返回
                deviceActivity = createEleUdpCloseDoorActivity(deviceName, deviceType, configDeviceActivity);
            } else {
                // 如果不是UDP，从本地获取活动配置
                deviceActivity = DeviceConfigHelper.getDeviceActivityByName(deviceChain.getDeviceName(), deviceChain.getDeviceType(), deviceChain.getDeviceName() + ElevatorFlowHelper.CLOSE_DOOR);
                // For non-UDP devices, a missing "<deviceName>_CLOSE_DOOR" activity is reported
                // with the chain id and uid.
                Assert.notNull(deviceActivity, "chainId={} deviceName={} deviceType={} uid={}设备活动配置不存在，请检查配置", chainId, deviceName, deviceType, deviceChain.getDeviceName() + ElevatorFlowHelper.CLOSE_DOOR);

            }

            //如果电梯门 关门的活动执行已完成，就不要再关门了
            RattletrapDeviceActivityState state = RattletrapDeviceActivityStateHelper.getOne(deviceName, deviceType, deviceActivity.getUid());

            // The close-door activity replaces the configured one only while it has no state or
            // has not completed for this command sequence; once it has, the configured activity is
            // returned as is.
            if (ObjectUtil.isNull(state) || !RattletrapDeviceActivityStateHelper.checkCompletion(state, cmdSeq)) {
                configDeviceActivity = deviceActivity;
            }

        } else if (ElevatorFlowHelper.needReleaseEle(deviceChain, configDeviceActivity)) {
            //如果是需要释放，就直接从活动创建并返回
            configDeviceActivity = ElevatorFlowHelper.createEleUdpReleaseActivity(deviceName, deviceType, configDeviceActivity);

        } else if (ElevatorFlowHelper.needEleControl(deviceChain, configDeviceActivity)) {
            // 如果是申请电梯，那么从活动创建并返回
            configDeviceActivity = ElevatorFlowHelper.createEleUdpControlActivity(deviceName, deviceType, configDeviceActivity);

        }

        // When no branch matched, this is the unchanged configured activity.
        return configDeviceActivity;
    }


     /**
      * A missing "agv_mode" param counts as off; otherwise the value is read the same way as
      * "close_door_in_ele".
      */
     private static boolean isAgvMode(){
         Object o = RattletrapInitHelper.getParam("agv_mode");
         if(ObjectUtil.isNull(o)){
             return false;
         }
         boolean agvMode = Boolean.valueOf(o.toString());
         return agvMode;
     }



}
