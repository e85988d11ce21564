/*
 * Loads LiteFlow activity definitions when an "INIT" event arrives. It fetches them over HTTP,
 * indexes them by uid, and replaces one shared Redis hash. Unlike the chain sync, it deletes the
 * hash before writing, so uids no longer returned are removed. getOne reads a single activity back
 * by uid, and the init helper records success or error in the same way as the other syncs.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.lothar.LotharUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LiteFlowActivityConfigHelper implements EventListener {
    /**
     * A single hash key, not a prefix: every activity is one field of this hash.
     */
    private static final String KEY = "rattletrap:config:liteFlow:activity";
    private static final String MODULE_SYNC_LITE_FLOW_ACTIVITY = RattletrapInitModuleEnum.MODULE_SYNC_LITE_FLOW_ACTIVITY.getName();
    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;

    @Override
    public void handleEvent(Event event) {
        if ("INIT".equals(event.getMessage())) {
            syncLiteFlowActivity();
        }
    }

    private void syncLiteFlowActivity() {
        try {
            rattletrapInitHelper.addInitResInfo(MODULE_SYNC_LITE_FLOW_ACTIVITY);
            String path = LotharUtil.getRattletrapUrl("liteFlowActivity");
            String response = OkHttpUtil.getInstance(0).doGet(path, LotharUtil.getHeaders());
            HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
            // The error path returns before deleteAll, so the previously stored activities stay in
            // place.
            if (null == resultVo || !resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_LITE_FLOW_ACTIVITY, ResultEnum.ERROR.getCode(), "response=" + response);
                return;
            }
            List<RattletrapDeviceActivity> deviceActivityList = JSON.parseArray(JSON.toJSONString(resultVo.getData()), RattletrapDeviceActivity.class);
            Map<String, RattletrapDeviceActivity> deviceActivityMap = new HashMap<>();
            for (RattletrapDeviceActivity deviceActivity : deviceActivityList) {
                // If two activities share a uid, the later one overwrites the earlier.
                deviceActivityMap.put(deviceActivity.getUid(), deviceActivity);
            }
            // Between deleteAll and updateAll, getOne finds nothing. If updateAll throws, the hash
            // stays empty and error status is reported.
            deleteAll();
            updateAll(deviceActivityMap);
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_LITE_FLOW_ACTIVITY, ResultEnum.SUCCESS);
        } catch (Exception e) {
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_LITE_FLOW_ACTIVITY, ResultEnum.ERROR.getCode(), e.getMessage());
            LoggerUtil.logError("syncLiteFlowActivity", e);
        }
    }

    public static void updateAll(Map<String, RattletrapDeviceActivity> map) {
        RattletrapLettuceClient.getInstance().hmset(KEY, map);
    }

    public static void deleteAll() {
        RattletrapLettuceClient.getInstance().del(KEY);
    }

    /**
     * Returns null for an unknown uid; otherwise the stored object is converted to
     * RattletrapDeviceActivity through a JSON round trip.
     */
    public static RattletrapDeviceActivity getOne(String uid) {
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY, uid);
        if (null == obj) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj), RattletrapDeviceActivity.class);
    }
}
