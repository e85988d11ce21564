/*
 * Correlates device responses with waiting callers: tray-code feedback is handed to FutureHelper,
 * while other responses complete an in-process CompletableFuture registered by getActivityRsp.
 * update and getOne store and read the latest message per type in a Redis hash under KEY plus an
 * id.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.FutureHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理设备返回的设备活动消息
 */
public class DeviceActivityRspListener {
    private static final Logger log = LoggerFactory.getLogger(DeviceActivityRspListener.class);

    private static final String KEY = "rattletrap:device:activity:rsp:";
    private static final ConcurrentHashMap<String, CompletableFuture<JSONObject>> FUTURES = new ConcurrentHashMap<>();

    public static JSONObject doActivityRsp(JSONObject reqJson) throws Exception {
        String msgType = reqJson.getString("msg_type");
        // Tray feedback with id 42 is matched under "scan_tray_code_msg_id_42"; an acknowledgement
        // with msg_type, id and dev_type is returned only when FutureHelper.update returns true,
        // otherwise null.
        String msgId = "scan_tray_code_msg_id_" + reqJson.getString("id");
        // 托盘扫码回复
        if (DeviceMsgTypeEnum.TRAY_ID_FEEDBACK.getDevice().equals(msgType)) {
            if (FutureHelper.update(msgId, reqJson)) {
                LogUtil.debug(reqJson.getString("deviceName"),
                        "[DEVICE_ACTIVITY_RSP][TRAY_ID_FEEDBACK]: deviceName={} {}", reqJson.getString("id"), reqJson);

                JSONObject rspJson = new JSONObject();
                rspJson.put("msg_type", msgType);
                rspJson.put("id", reqJson.getInteger("id"));
                rspJson.put("dev_type", reqJson.getString("dev_type"));

                return rspJson;
            }
        }
        return null;
    }

    public static void update(String msgType, JSONObject reqJson) {
        RattletrapLettuceClient.getInstance().hset(KEY + reqJson.getString("id"), msgType, JSON.toJSONString(reqJson));
    }

    /**
     * Reads the hash at KEY plus deviceName, so it sees what update stored only when that
     * message's id equals the name.
     */
    public static JSONObject getOne(String msgType, String deviceName) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceName, msgType);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(obj.toString());
    }

    @TuskRedissonLock(prefixKey = KEY, key1 = "#name")
    public static JSONObject getActivityRsp(String name) throws Exception {
        // Waits at most 5 seconds; a timeout or any other failure is logged and yields null. A
        // second caller with the same name replaces the first future, leaving the first to time
        // out; the two-argument remove drops only this caller's own entry.
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        try {
            FUTURES.put(name, future);
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.error(name, "[GET_ACTIVITY_RSP]: deviceName={} {}", name, e.getMessage());
        } finally {
            FUTURES.remove(name, future);
        }
        return null;
    }

    public static boolean setActivityRsp(JSONObject rsp) throws Exception {
        // Completes the waiter whose name equals the response's id; returns false when none is
        // waiting, for example after its 5-second wait ended.
        CompletableFuture<JSONObject> future = FUTURES.get(rsp.getString("id"));
        if (!ObjectUtil.isNull(future)) {
            future.complete(rsp);
            return true;
        }
        return false;
    }

}
