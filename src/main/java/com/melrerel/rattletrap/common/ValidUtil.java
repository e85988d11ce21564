package com.melrerel.rattletrap.common;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 设备及设备活动配置校验
 */
public class ValidUtil {

    /**
     * Accepts only IPv4 addresses; IPv6 input is rejected.
     */
    public static boolean isValidIP(String ip) {
        return Validator.isIpv4(ip);
    }

    public static boolean isValidPort(Integer port) {
        // Valid range is 1 to 65535; null and 0 are rejected.
        return null != port && port > 0 && port <= 65535;
    }

    public static boolean isValidUrl(String url) {
        return Validator.isUrl(url);
    }

    public static boolean isNumeric(String str) {
        return ReUtil.isMatch("\\d+", str);
    }

    /**
     * 触发状态须为 statusParse.status 中的键
     */
    public static boolean validTriggerStatus(String triggerStatus, String statusParse) {
        return getStatus(statusParse).containsKey(triggerStatus);
    }

    /**
     * response 的键须都在 statusParse.status 中
     */
    public static boolean validResponse(String response, String statusParse) {
        return keysInStatus(response, statusParse);
    }

    /**
     * 第三方到tusk的 request 的键须都在 statusParse.status 中
     */
    public static boolean validRequest4ThirdToTusk(String request, String statusParse) {
        return keysInStatus(request, statusParse);
    }

    private static boolean keysInStatus(String json, String statusParse) {
        // A blank json always passes. Otherwise every top-level key must be a key of
        // statusParse.status, so an empty status accepts only "{}".
        return StrUtil.isBlank(json) || getStatus(statusParse).keySet().containsAll(JSON.parseObject(json).keySet());
    }

    private static JSONObject getStatus(String statusParse) {
        JSONObject status = StrUtil.isBlank(statusParse) ? null : JSON.parseObject(statusParse).getJSONObject("status");
        // A blank statusParse or a missing "status" gives an empty object, so lookups return false
        // instead of throwing.
        return null == status ? new JSONObject() : status;
    }
}
