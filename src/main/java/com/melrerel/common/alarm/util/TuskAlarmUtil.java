/*
 * Builds alarm payloads as fastjson objects, each holding an "alarm_info" array with a single
 * entry (grade, detail, alarm code) plus a top-level "time" from DateUtil.currentMilli(). The two
 * createAlarm variants differ in where the detail comes from: the list variant looks it up in
 * PlatformAlarmEnum.CODE_AND_DETAIL_MAP by code and stores the args, while the string variant uses
 * the caller's text. The service and device builders call one of these, then add identifying keys
 * at the top level beside "alarm_info" and "time".
 */
package com.melrerel.common.alarm.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.device.constants.DeviceConstant;

import java.util.List;

/**
 * Tusk报警相关util
 */
public class TuskAlarmUtil {

    /**
     * The service name goes on the outer object, not inside the alarm entry.
     */
    public static JSONObject createTuskServiceAlarm(String alarmCode, String serviceName, List<String> args) {
        JSONObject tuskServiceAlarm = createAlarm(alarmCode, args);
        tuskServiceAlarm.put("tuskServiceName", serviceName);
        return tuskServiceAlarm;
    }

    /**
     * The overload is picked by the type of the fourth argument: a list keeps the table detail for
     * the code and adds args, while a string replaces the detail.
     */
    public static JSONObject createDeviceAlarm(String deviceName, String deviceType, String alarmCode, List<String> args) {
        JSONObject deviceAlarm = createAlarm(alarmCode, args);
        deviceAlarm.put(DeviceConstant.DEV_NAME, deviceName);
        deviceAlarm.put(DeviceConstant.DEVICE_TYPE, deviceType);
        return deviceAlarm;
    }

    public static JSONObject createDeviceAlarm(String deviceName, String deviceType, String alarmCode, String detail) {
        JSONObject deviceAlarm = createAlarm(alarmCode, detail);
        deviceAlarm.put(DeviceConstant.DEV_NAME, deviceName);
        deviceAlarm.put(DeviceConstant.DEVICE_TYPE, deviceType);
        return deviceAlarm;
    }


    public static JSONObject createAlarm(String alarmCode, List<String> args) {
        JSONObject createAlarm = new JSONObject();
        JSONArray alarmArray = new JSONArray();
        JSONObject alarm = new JSONObject();
        // 告警等级
        alarm.put("grade", PlatformAlarmEnum.CODE_AND_GRADE_MAP.get(alarmCode));
        // 告警详情
        alarm.put("detail", PlatformAlarmEnum.CODE_AND_DETAIL_MAP.get(alarmCode));
        // 保存告警码
        alarm.put("alarm_code", alarmCode);
        // 告警参数
        alarm.put("args", args);
        // The array here always holds exactly one alarm entry.
        alarmArray.add(alarm);

        createAlarm.put("alarm_info", alarmArray);
        // The timestamp is taken when the payload is built.
        createAlarm.put("time", DateUtil.currentMilli());
        return createAlarm;
    }

    public static JSONObject createAlarm(String alarmCode, String detail) {
        JSONObject createAlarm = new JSONObject();
        JSONArray alarmArray = new JSONArray();
        JSONObject alarm = new JSONObject();
        // 告警等级
        alarm.put("grade", PlatformAlarmEnum.CODE_AND_GRADE_MAP.get(alarmCode));
        // 告警详情
        alarm.put("detail", detail);
        // 保存告警码
        alarm.put("alarm_code", alarmCode);
        // Unlike the list variant, this entry carries no "args" key.
        alarmArray.add(alarm);
        createAlarm.put("alarm_info", alarmArray);
        createAlarm.put("time", DateUtil.currentMilli());
        return createAlarm;
    }


}
