/*
 * Sends HTTP POSTs to the Lothar service through the shared OkHttp client. URLs and the
 * token/service-id headers come from LotharUtil, which reads the service info cached in Redis.
 * callbackDeviceActivity posts a device activity as JSON and returns the parsed HttpResult. rpc
 * posts arbitrary JSON to the rpc path and reduces the reply to a boolean.
 */
package com.melrerel.rattletrap.lothar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.rattletrap.common.LogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lothar服务  -  http请求帮助类
 */
public class LotharHelper {

    private static final Logger log = LoggerFactory.getLogger(LotharHelper.class);


    /**
     * <description> 设备控制后的异步回调回执 </description>
     *
     * @param deviceActivity {@link DeviceActivity}
     * @return com.melrerel.common.core.http.HttpResult
     */
    public static HttpResult callbackDeviceActivity(DeviceActivity deviceActivity) {
        String response = OkHttpUtil.getInstance(0).doPostJson(
                LotharUtil.getRattletrapUrl("callbackDeviceActivity"), JSON.toJSONString(deviceActivity),
                LotharUtil.getHeaders());
        // Logged after the call returns, keyed by device name, so the ids appear whatever the
        // response holds.
        LogUtil.debug(deviceActivity.getDeviceName(),"[CALLBACK_ACTIVITY]: taskId={} taskDetailId={} hookId={} deviceName={}",
                deviceActivity.getTaskId(), deviceActivity.getTaskDetailId(), deviceActivity.getHookId(), deviceActivity.getDeviceName());
        // fastjson gives null for a null response, so callers must allow a null result.
        return JSON.parseObject(response, HttpResult.class);
    }

    /**
     * <description> 向Lothar发送RPC请求 </description>
     *
     * @param data   POST data
     * @param method 方法（路径）
     * @return java.lang.boolean true-请求成功
     */
    public static boolean rpc(JSONObject data, String method) {
        String url = LotharUtil.getLotharRpcUrl(method);
        String response = OkHttpUtil.getInstance(0).doPostJson(url, JSON.toJSONString(data), LotharUtil.getHeaders());
        HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
        // Any parsed result whose code is not the ERROR code counts as success, so codes other
        // than SUCCESS also return true; an unparseable or null reply returns false.
        return null != resultVo && !ResultEnum.ERROR.getCode().equals(resultVo.getCode());

    }

}
