/*
 * Caches map-area records in one Redis hash keyed by area code and refreshes it from this module's
 * mapArea path on the Lothar host when an INIT event arrives. handleEvent leads to syncMapArea.
 * That method registers the sync step with RattletrapInitHelper, fetches the areas, writes them
 * into the hash and reports success. A non-success reply or any exception raises a platform alarm
 * and reports the error instead. The static methods read, bulk-write and delete the same hash.
 */
package com.melrerel.rattletrap.lothar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.map.dto.MapAreaDto;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <description> 区域信息 </description>
 */
@Component
public class MapAreaHelper implements EventListener {
    /**
     * One fixed hash for all areas; each field is an area code.
     */
    private static final String KEY = "lothar:map_area";
    private static final String MODULE_SYNC_AREA_INFO = RattletrapInitModuleEnum.MODULE_SYNC_AREA_INFO.getName();

    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;
    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    /**
     * The stored field is converted to a JSONObject and then bound to MapAreaDto.
     */
    public static MapAreaDto getOne(String areaCode) {
        Object value = RattletrapLettuceClient.getInstance().hget(KEY, areaCode);
        return JSON.toJavaObject((JSONObject) JSON.toJSON(value), MapAreaDto.class);
    }

    public static void updateAll(Map map) {
        // HMSET only adds or overwrites fields, so areas missing from the map stay in the hash
        // unless deleteAll runs first.
        RattletrapLettuceClient.getInstance().hmset(KEY, map);
    }

    public static List getList() {
        return RattletrapLettuceClient.getInstance().hGetList(KEY);
    }

    public static void deleteAll() {
        RattletrapLettuceClient.getInstance().del(KEY);
    }

    @Override
    public void handleEvent(Event event) {
        // Only the INIT message triggers a sync; other events are ignored.
        if ("INIT".equals(event.getMessage())) {
            syncMapArea();
        }
    }

    /**
     * 从lothar中同步区域对应信息
     */
    private void syncMapArea() {
        try {
            // The module is registered before the request, so its result can be reported against
            // it on every path below.
            rattletrapInitHelper.addInitResInfo(MODULE_SYNC_AREA_INFO);
            String url = LotharUtil.getRattletrapUrl("mapArea");
            String response = OkHttpUtil.getInstance(0).doGet(url, LotharUtil.getHeaders());
            HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
            // Only the SUCCESS code counts; a null or unparseable response falls to the error
            // branch.
            if (null != resultVo && resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
                // The response data is taken as a map of area code to area record and written as
                // hash fields.
                MapAreaHelper.updateAll((Map) resultVo.getData());
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_AREA_INFO, ResultEnum.SUCCESS);
            } else {
                String msg = "请求区域信息失败，response=[" + response + "]";
                // The raw response goes into the alarm text so the failing reply can be seen.
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0002.getCode());
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_AREA_INFO, ResultEnum.ERROR.getCode(),
                        " response=" + response);
            }

        } catch (Exception e) {
            // Catches network, parse and Redis failures alike and reports them the same way as a
            // failed response, using the exception message.
            String msg = "请求区域信息异常，exception=[" + e.getMessage() + "]";
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0002.getCode());
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_AREA_INFO, ResultEnum.ERROR.getCode(), e.getMessage());
        }

    }
}
