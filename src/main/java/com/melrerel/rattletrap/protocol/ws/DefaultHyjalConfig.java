/*
 * Builds fresh JSON templates of default fields for device tasks, device-type tasks, alarms and
 * paths. Each call creates new objects, so callers can change the result freely.
 */
package com.melrerel.rattletrap.protocol.ws;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Hyjal 默认字段
 */
public class DefaultHyjalConfig {

   public static final String HYJAL_DEVICE_OAM = "oam";

   /**
    * Wraps the three task pairs under a "task" key, giving {"task":{taskId, taskStatus,
    * targetPoint}}.
    */
   public static JSONObject deviceTask() {
      JSONObject hyjalDeviceTask = new JSONObject();
      JSONObject task = new JSONObject();
      task.put("taskId", "taskId");
      task.put("taskStatus", "name");
      task.put("targetPoint", "targetPoint");
      hyjalDeviceTask.put("task", task);
      return hyjalDeviceTask;
   }

   /**
    * Uses the same three pairs as deviceTask, but putAll copies them to the top level, so the
    * result has no "task" wrapper.
    */
   public static JSONObject deviceTypeTask() {
      JSONObject hyjalDeviceTypeTask = new JSONObject();
      JSONObject task = new JSONObject();
      task.put("taskId", "taskId");
      task.put("taskStatus", "name");
      task.put("targetPoint", "targetPoint");
      hyjalDeviceTypeTask.putAll(task);
      return hyjalDeviceTypeTask;
   }

   /**
    * Produces {"alarm_info":{"array_struct":[{alarm_code, grade, detail}],"ref":"alarm_info"}}.
    * The array holds one element describing an alarm's fields, and ref repeats the outer key.
    */
   public static JSONObject deviceAlarm() {
      JSONObject hyjalDeviceAlarm = new JSONObject();

      JSONObject alarm = new JSONObject();
      alarm.put("alarm_code", "alarm_code");
      alarm.put("grade", "grade");
      alarm.put("detail", "detail");

      JSONArray alarmArray = new JSONArray();
      alarmArray.add(alarm);

      JSONObject deviceAlarm = new JSONObject();
      deviceAlarm.put("array_struct", alarmArray);
      deviceAlarm.put("ref", "alarm_info");

      hyjalDeviceAlarm.put("alarm_info", deviceAlarm);

      return hyjalDeviceAlarm;
   }

   public static JSONObject devicePath() {
      JSONObject hyjalDevicePath = new JSONObject();
      hyjalDevicePath.put("path", "path");
      return hyjalDevicePath;
   }

}
