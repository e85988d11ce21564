/*
 * Builds fresh JSON templates of default device-management fields for status, activity and task.
 * Each call returns a new object, so a caller may change its copy without touching others.
 */
package com.melrerel.rattletrap.protocol.ws;

import com.alibaba.fastjson.JSONObject;

/**
 * 设备管理默认字段
 */
public class DefaultDeviceMgtConfig {

   /**
    * Holds twelve pairs, and most values repeat their key. The exceptions are dev_type paired with
    * deviceType, id with deviceName, and mapZ with z.
    */
   public static JSONObject status() {
      JSONObject statusJson = new JSONObject();

      statusJson.put("dev_type", "deviceType");
      statusJson.put("id", "deviceName");
      statusJson.put("ip", "ip");
      statusJson.put("agv_stat", "agv_stat");
      statusJson.put("stat", "stat");
      statusJson.put("enable", "enable");
      statusJson.put("mode", "mode");
      statusJson.put("offline", "offline");
      statusJson.put("cargo", "cargo");
      statusJson.put("soc", "soc");
      statusJson.put("signal", "signal");
      statusJson.put("mapZ", "z");
      return statusJson;
   }

   public static JSONObject activity() {
      JSONObject activity = new JSONObject();
      activity.put("activityName", "name");
      return activity;
   }

   public static JSONObject task() {
      JSONObject task = new JSONObject();
      task.put("taskId", "taskId");
      return task;
   }

}
