/*
 * Static factories that each return a new fastjson JSONObject mapping key names to string values.
 * platform maps id to deviceName and other keys to dotted values such as request.alarms. tusk maps
 * time to "@time_sec". report maps its four keys to identical names. Each call returns a fresh
 * object, so a caller can change it without affecting others.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSONObject;

public class DefaultDeviceAlarmConfig {

    public static JSONObject platform() {
        JSONObject platform = new JSONObject();
        platform.put("id", "deviceName");
        platform.put("dev_type", "deviceType");
        platform.put("msg_type", "request.msg_type");
        platform.put("taskState", "request.taskState");
        platform.put("alarms", "request.alarms");
        platform.put("alarm_code", "request.alarm_code");
        return platform;
    }

    public static JSONObject tusk() {
        JSONObject tusk = new JSONObject();
        tusk.put("id", "id");
        tusk.put("alarm_code", "alarm_code");
        tusk.put("grade", "grade");
        tusk.put("detail", "detail");
        tusk.put("time", "@time_sec");
        return tusk;
    }

    public static JSONObject report() {
        JSONObject tusk = new JSONObject();
        tusk.put("deviceType", "deviceType");
        tusk.put("tuskServiceName", "tuskServiceName");
        tusk.put("time", "time");
        tusk.put("deviceName", "deviceName");
        return tusk;
    }
}
