/*
 * Keeps service-level alarms in one Redis hash at KEY, one field per alarm code, holding the alarm
 * JSON built by TuskAlarmUtil. Every write goes through update, which passes the alarm to
 * AlarmReportHelper.reportAlarmGeneration and stores what comes back. Every removal goes through
 * delete, which reports elimination before removing the field. The detail methods treat the args
 * of the first alarm_info entry as a set: adding merges into it, removing deletes the alarm once
 * it is empty. clearAlarm expires alarms older than timeout seconds, and the put and remove
 * methods log exceptions instead of throwing them.
 */
package com.melrerel.rattletrap.service.alarm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.util.TuskAlarmUtil;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.device.listener.AlarmReportHelper;
import com.melrerel.rattletrap.lothar.LotharUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TuskServiceAlarmHelper {
    private static final Logger log = LoggerFactory.getLogger(TuskServiceAlarmHelper.class);

    /**
     * Name of the Redis hash; fields are alarm codes, so each code holds at most one alarm at a
     * time.
     */
    public static final String KEY = "rattletrap:tuskService:alarm";

    /**
     * Age limit in seconds used by clearAlarm, 10 when the property is absent.
     */
    @Value("${rattletrap.device.alarm.timeout:10}")
    private Integer timeout;

    /**
     * @param alarmCode 告警码
     * @param activity 提出的主要活动
     */
    public void putTuskServiceAlarm(String taskId, String activity, String alarmCode) {
        // Replaces any stored alarm for this code instead of merging; a null activity gives an
        // empty args list and a null taskId leaves that field out.
        try {
            List<String> args = new ArrayList<>();
            if (null != activity) {
                args.add("activity=" + activity);
            }
            JSONObject rattletrapAlarm = TuskAlarmUtil.createTuskServiceAlarm(
                    alarmCode,
                    LotharUtil.getTuskServiceName(),
                    args
            );
            if (null != taskId) {
                rattletrapAlarm.put("taskId", taskId);
            }
            update(rattletrapAlarm, alarmCode);
        } catch (Exception e) {
            LoggerUtil.logError("putTuskServiceAlarm", e);
        }
    }

    /**
     * @param alarmCode 告警码
     * @param extraDetail 提出的额外信息
     */
    @TuskRedissonLock(prefixKey = KEY, key1 = "#alarmCode")
    public void putOtherTuskServiceAlarm(String extraDetail, String alarmCode) {
        // Merges extraDetail into the stored args without duplicates: stored [a] plus b gives [a,
        // b], while a repeated a or a null detail rewrites [a] unchanged. The TuskRedissonLock
        // annotation is keyed on the alarm code.
        try {
            List<String> others = new ArrayList<>();
            JSONObject oldAlarm = getAlarm(alarmCode);
            if (null != oldAlarm) {
                others = getOtherArgs(oldAlarm);
            }
            if (null != extraDetail && !others.contains(extraDetail)) {
                others.add(extraDetail);
            }
            JSONObject rattletrapAlarm = TuskAlarmUtil.createTuskServiceAlarm(
                    alarmCode,
                    LotharUtil.getTuskServiceName(),
                    others
            );
            update(rattletrapAlarm, alarmCode);
        } catch (Exception e) {
            LoggerUtil.logError("putOtherTuskServiceAlarm", e);
        }
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#alarmCode")
    public void putException2TuskServiceAlarm(String exceptionMsg, String alarmCode) {
        try {
            List<String> others = new ArrayList<>();
            others.add(exceptionMsg);
            JSONObject rattletrapAlarm = TuskAlarmUtil.createTuskServiceAlarm(
                    alarmCode,
                    LotharUtil.getTuskServiceName(),
                    others
            );
            // Deleting first reports the old alarm as eliminated, so the rewrite reports a new one
            // whose args hold only exceptionMsg and drop earlier details.
            delete(alarmCode);
            update(rattletrapAlarm, alarmCode);
        } catch (Exception e) {
            LoggerUtil.logError("putException2TuskServiceAlarm", e);
        }
    }

    // 取出告警第一条alarm_info中的args
    private static List<String> getOtherArgs(JSONObject tuskServiceAlarm) {
        // Only the first alarm_info entry is read; a missing or empty alarm_info throws, which
        // each caller catches and logs.
        List<String> otherArgs = new ArrayList<>();
        JSONObject alarmInfo = tuskServiceAlarm.getJSONArray("alarm_info").getJSONObject(0);
        JSONArray args = alarmInfo.getJSONArray("args");
        if (CollectionUtil.isNotEmpty(args)) {
            args.forEach(arg -> otherArgs.add((String) arg));
        }
        return otherArgs;
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#alarmCode")
    public void removeOtherTuskServiceAlarm(String extraDetail, String alarmCode) {
        try {
            JSONObject rattletrapAlarm = getAlarm(alarmCode);
            if (null == rattletrapAlarm) {
                // 找不到告警
                return;
            }
            List<String> otherArgs = getOtherArgs(rattletrapAlarm);
            if (!otherArgs.contains(extraDetail)) {
                return;
            }
            // List.remove drops only the first equal entry; an emptied list deletes the whole
            // alarm, otherwise the trimmed args are put back into the fetched alarm and stored
            // again.
            otherArgs.remove(extraDetail);
            if (CollectionUtil.isEmpty(otherArgs)) {
                delete(alarmCode);
            } else {
                JSONObject alarmInfo = rattletrapAlarm.getJSONArray("alarm_info").getObject(0, JSONObject.class);
                alarmInfo.put("args", otherArgs);
                update(rattletrapAlarm, alarmCode);
            }
        } catch (Exception e) {
            LoggerUtil.logError("removeOtherTuskServiceAlarm", e);
        }
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#alarmCode")
    public void removeSpecialHeaderAlarm(String specialHeader, String alarmCode) {
        try {
            JSONObject rattletrapAlarm = getAlarm(alarmCode);
            if (null == rattletrapAlarm) {
                // 找不到告警
                return;
            }
            List<String> otherArgs = getOtherArgs(rattletrapAlarm);
            // Drops every arg with this prefix, e.g. [slot=1, slot=2, door=3] with slot= leaves
            // [door=3]; a null prefix throws on a non-empty list and is only logged.
            otherArgs.removeIf(arg -> arg.startsWith(specialHeader));
            if (CollectionUtil.isEmpty(otherArgs)) {
                delete(alarmCode);
            } else {
                JSONObject alarmInfo = rattletrapAlarm.getJSONArray("alarm_info").getJSONObject(0);
                alarmInfo.put("args", otherArgs);
                update(rattletrapAlarm, alarmCode);
            }
        } catch (Exception e) {
            LoggerUtil.logError("removeSpecialHeaderAlarm", e);
        }
    }

    public static void update(JSONObject jsonObject, String alarmCode) {
        // What gets stored is the object reportAlarmGeneration returns, not necessarily the one
        // passed in.
        jsonObject = AlarmReportHelper.reportAlarmGeneration(alarmCode, jsonObject);
        RattletrapLettuceClient.getInstance().hset(KEY, alarmCode, jsonObject);
    }


    public static JSONObject getAlarm(String alarm_code) {
        Object o = RattletrapLettuceClient.getInstance().hget(KEY, alarm_code);
        if (null == o) {
            return null;
        }
        // Serialising and reparsing turns whatever type the client returned into a JSONObject.
        return JSONObject.parseObject(JSON.toJSONString(o));
    }

    public List getList() {
        return RattletrapLettuceClient.getInstance().hGetList(KEY);
    }

    public Map<Object, Object> getMap() {
        return RattletrapLettuceClient.getInstance().hmget(KEY);
    }

    public void delete(String alarmCode) {
        // Elimination is reported even when no alarm is stored for this code.
        AlarmReportHelper.reportAlarmElimination(alarmCode);
        RattletrapLettuceClient.getInstance().hdel(KEY, alarmCode);
    }

    public void deleteAll() {
        List list = getList();
        if (list.isEmpty()) {
            return;
        }
        // Each stored alarm is reported eliminated, then the whole hash is removed in one call.
        list.forEach(o -> AlarmReportHelper.reportAlarmElimination(JSON.parseObject(JSON.toJSONString(o))));
        RattletrapLettuceClient.getInstance().del(KEY);
    }

    public void clearAlarm() {
        Map<Object, Object> alarmMap = getMap();
        for (Map.Entry<Object, Object> entry : alarmMap.entrySet()) {
            JSONObject alarm = JSON.parseObject(JSON.toJSONString(entry.getValue()));
            LocalDateTime now = LocalDateTime.now();
            // Age is measured from the alarm's time field as converted by DateUtil and truncated
            // to whole seconds: with the default 10, an alarm 15.2 s old is deleted while one 10.9
            // s old is kept.
            Duration duration = Duration.between(DateUtil.localDateTime(alarm.getLong("time")), now);
            if (duration.toSeconds() > timeout) {
                // 超过timeout秒未更新的告警被清理
                delete((String) entry.getKey());
                LogUtil.trace(alarm.getString("deviceName"), "[DEVICE_ALARM][CLEAR]: deviceName={} {}", alarm.getString("deviceName"), alarm);
            }
        }
    }
}
