package com.melrerel.rattletrap.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidUtil {

    private static final Logger log = LoggerFactory.getLogger(ValidUtil.class);

    private static final String STATUS = "status";

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern NUMERIC = Pattern.compile("^\\d+$");

    public static boolean isValidIP(String ip) {
        return null != ip && IPV4.matcher(ip.trim()).matches();
    }

    public static boolean isValidPort(Integer port) {
        return null != port && port > 0 && port <= 65535;
    }

    public static boolean isValidUrl(String url) {
        if (null == url || url.isBlank()) {
            return false;
        }
        return null != HttpUrl.parse(url.trim());
    }

    public static boolean isNumeric(String str) {
        return null != str && NUMERIC.matcher(str).matches();
    }

    public static boolean validTriggerStatus(String triggerStatus, String statusParse) {
        if (null == triggerStatus || triggerStatus.isBlank()) {
            return false;
        }
        JSONObject status = getStatus(statusParse);
        return null != status && status.containsKey(triggerStatus);
    }

    public static boolean validResponse(String response, String statusParse) {
        return keysInStatus(response, statusParse);
    }

    public static boolean validRequest4ThirdToTusk(String request, String statusParse) {
        return keysInStatus(request, statusParse);
    }

    private static boolean keysInStatus(String json, String statusParse) {
        if (null == json || json.isBlank()) {
            return true;
        }
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(json);
        } catch (Exception e) {
            log.warn("[VALID]: json={} is not a JSON object: {}", json, e.getMessage());
            return false;
        }
        if (null == jsonObject || jsonObject.isEmpty()) {
            return true;
        }
        JSONObject status = getStatus(statusParse);
        return null != status && status.keySet().containsAll(jsonObject.keySet());
    }

    private static JSONObject getStatus(String statusParse) {
        if (null == statusParse || statusParse.isBlank()) {
            return null;
        }
        try {
            JSONObject parseJson = JSON.parseObject(statusParse);
            return null == parseJson ? null : parseJson.getJSONObject(STATUS);
        } catch (Exception e) {
            log.warn("[VALID]: statusParse={} is not a JSON object: {}", statusParse, e.getMessage());
            return null;
        }
    }
}
