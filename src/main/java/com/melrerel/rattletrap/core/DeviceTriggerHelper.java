/*
 * Keeps DeviceTrigger objects in Redis hashes named
 * "rattletrap:device:trigger:<deviceType>:<deviceName>", with the trigger id as the field. It
 * decides whether a trigger fires by evaluating Aviator equality expressions on the incoming
 * status and on the previously cached status from DeviceStatusReqListener. A trigger fires when
 * the new status's trigger field equals endStatus and the old status is either absent or has that
 * field equal to startStatus.
 */
package com.melrerel.rattletrap.core;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 设备触发器
 **/
public class DeviceTriggerHelper {

    public static final String KEY = "rattletrap:device:trigger:";
    public static final String LOCK_KEY = "rattletrap:device:trigger:lock:";


    /**
     * 检查触发器可激活状态
     * @param deviceTrigger 设备触发器
     * @return
     */
    public static boolean checkTriggerActivable(DeviceTrigger deviceTrigger, JSONObject deviceStatusJson) {
        boolean triggered = false;
        String triggerStatus = deviceTrigger.getTriggerStatus();
        // Hutool's Assert throws IllegalArgumentException when the incoming status lacks the
        // trigger's status key.
        Assert.isTrue(deviceStatusJson.containsKey(triggerStatus), "[DEVICE_CHAIN]: deviceName={} deviceType={} trigger={} the device status does not contain the trigger state", deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger);

        JSONObject oldDeviceStatus = DeviceStatusReqListener.getOne(deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType());
        StringBuilder oldExpression = new StringBuilder("true");
        StringBuilder newExpression = new StringBuilder("true");
        String startStatus = deviceTrigger.getStartStatus();
        String endStatus = deviceTrigger.getEndStatus();
        // String and char values get quoted so Aviator compares string literals, e.g.
        // "true&&door=='closed'"; numbers stay bare, as in "true&&floor==3".
        if (deviceStatusJson.get(triggerStatus) instanceof String || deviceStatusJson.get(triggerStatus) instanceof Character) {
            startStatus = "'" + startStatus + "'";
            endStatus = "'" + endStatus + "'";
        }
        oldExpression.append("&&").append(triggerStatus).append("==").append(startStatus);
        newExpression.append("&&").append(triggerStatus).append("==").append(endStatus);

        // Compiling with caching on lets identical expression text reuse its compiled form across
        // calls.
        Expression oldCompiledExp = AviatorEvaluator.compile(oldExpression.toString(), true);
        Expression newCompiledExp = AviatorEvaluator.compile(newExpression.toString(), true);

        // The end-state expression is evaluated against the raw map of the incoming status and
        // cast to Boolean.
        Boolean newCompileRes = (Boolean) newCompiledExp.execute(deviceStatusJson.getInnerMap());

        if (triggered(oldDeviceStatus, newCompileRes, oldCompiledExp)) {
            triggered = true;
        }


        return triggered;
    }

    private static boolean triggered(JSONObject oldDeviceStatus, Boolean newCompileRes, Expression oldCompiledExp) {
        // With no cached old status, the trigger fires on the end-state match alone.
        if (ObjectUtil.isNull(oldDeviceStatus) && newCompileRes) {
            return true;
        }

        // newCompileRes short-circuits, so the old status map is read only when the new state
        // already matches and the old status exists.
        if (newCompileRes && (Boolean) oldCompiledExp.execute(oldDeviceStatus.getInnerMap())) {
            return true;
        }

        return false;
    }


    public static JSONObject getOne(String deviceName, String deviceType, String triggerId) {
        // Returns the stored trigger as a raw JSONObject, or null when the field is absent.
        Object obj =  RattletrapLettuceClient.getInstance().hget(KEY + deviceType + ":" + deviceName, triggerId);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj));
    }

    /**
     * 获取列表
     * @return
     */
    public static List<DeviceTrigger> getList() {
        List<DeviceTrigger> res = new ArrayList<>();

        Set set = keys();
        for (Object str : set) {
            String[] strArray = ((String) str).split(":");
            // Type and name are the last two key segments, e.g.
            // "rattletrap:device:trigger:lift:L1" gives lift and L1.
            String deviceType  = strArray[strArray.length - 2];
            String deviceName = strArray[strArray.length - 1];
            List<DeviceTrigger> list = getList(deviceType, deviceName);
            if (CollectionUtil.isNotEmpty(list)) {
                res.addAll(list);
            }
        }
        return res;
    }

    private static Set keys() {
         return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    /**
     * 根据设备类型、设备编码，获取设备触发器
     * @param deviceType 设备类型
     * @param deviceName 设备编码
     * @return
     */
    public static List<DeviceTrigger> getList(String deviceType, String deviceName) {
        // Each stored value is converted to DeviceTrigger through a JSON round trip.
        List<Object> objects = RattletrapLettuceClient.getInstance().hGetList(KEY + deviceType + ":" + deviceName);

        return objects.stream()
                .map(object -> JSONObject.parseObject(JSON.toJSONString(object), DeviceTrigger.class))
                .collect(Collectors.toList());
    }

    public static void update(DeviceTrigger deviceTrigger) {
        // hset replaces any trigger with the same id for that device.
        RattletrapLettuceClient.getInstance().hset(KEY + deviceTrigger.deviceType + ":" + deviceTrigger.deviceName, deviceTrigger.getTriggerId(), deviceTrigger);
    }

    public static void delete(String deviceName, String deviceType, String triggerId) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType + ":" + deviceName, triggerId);
    }
}
