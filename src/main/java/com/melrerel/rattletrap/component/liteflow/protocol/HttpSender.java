/*
 * Sends an activity to a device over HTTP and returns the response body. A GET calls the activity
 * URL directly. A POST builds a JSON body from the activity request after core-variable
 * substitution and picks headers by the activity's source. Any other method raises a platform
 * alarm and an error log instead of making a call. The body must parse as JSON, otherwise an
 * exception naming the device and the body is thrown; a valid body is also stored under "rsp" in
 * the thread-local map for later steps.
 */
package com.melrerel.rattletrap.component.liteflow.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.okhttp3.enums.OkHttpMethodEnum;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.ThreadLocalUtil;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 通用http协议的工具类
 */
@Component("httpSender")
public class HttpSender implements Sender {

    private static final Logger log = LoggerFactory.getLogger(HttpSender.class);
    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String, Object> logInfoMap)
            throws Exception {
        String rsp = "";
        // Upper-casing lets "get" or "Post" match the enum keys.
        String method = deviceActivity.getMethod().toUpperCase();
        if (OkHttpMethodEnum.GET.getKey().equals(method)) {
            rsp = OkHttpUtil.getInstance(0, 5000, 5000).doGet(deviceActivity.getUrl());
            LogUtil.debug((String) logInfoMap.get("device_name"),
                    "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} request={}",
                    logInfoMap.get("task_id"),
                    logInfoMap.get("task_detail_id"),
                    logInfoMap.get("device_name"),
                    logInfoMap.get("activity_name"),
                    deviceActivity.getUrl()
            );
        } else if (OkHttpMethodEnum.POST.getKey().equals(method)) {
            JSONObject reqJson = JSONObject.parseObject(deviceActivity.getRequest());
            // Variables in the request are replaced with activity values before serialising, so
            // the logged request is the one actually sent.
            reqJson = ExecutingRattletrapDeviceActivityHelper
                    .convertCoreVariable(reqJson, deviceActivity);
            String request = JSON.toJSONString(reqJson);
            // Activities whose source is "paladin" use headers for their service id, and all
            // others use the shared LotharUtil headers.
            String[] headers = "paladin".equals(deviceActivity.getSource()) ?
                    PaladinHelper.getHeaders(deviceActivity.getServiceId()) : LotharUtil.getHeaders();
            rsp = OkHttpUtil.getInstance(0, 5000, 5000)
                    .doPostJson(deviceActivity.getUrl(), request, headers);
            LogUtil.debug((String) logInfoMap.get("device_name"),
                    "[SEND_ACTIVITY]: taskId={} taskDetailId={} deviceName={} activityName={} url={} request={}",
                    logInfoMap.get("task_id"),
                    logInfoMap.get("task_detail_id"),
                    logInfoMap.get("device_name"),
                    logInfoMap.get("activity_name"),
                    deviceActivity.getUrl(),
                    request
            );
        } else {
            String msg = "activityName=" + deviceActivity.getName() + " 无效的请求方法:" + deviceActivity.getMethod();
            // RA0011 is the alarm code raised for an unknown request method.
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0011.getCode());
            log.error("[doDeviceActivity4Http]: Unknown method={}", deviceActivity.getMethod());
        }

        try {
            // This only checks that the body is JSON, and the parsed object is discarded.
            JSONObject.parseObject(rsp);
        } catch (Exception e) {
            throw new Exception(String.format("[HTTP_REQUEST_FAIL]: deviceName=%s rsp=%s, please check deviceConfig or server", deviceActivity.getDeviceName(), rsp));
        }
        // 添加rsp到上下文
        ThreadLocalUtil.setMapValue("rsp", rsp);
        // The stored and returned value is the raw body string, not the parsed object.
        return rsp;

    }
}
