/*
 * Tracks each module's startup status in a Redis hash and loads this service's config from a
 * remote endpoint. Each status is a TuskModuleInitInfo stored in the init_rattletrap hash under
 * the module name. addInitResInfo records INITIALIZING in Redis only. syncInitResInfo stores a
 * result, posts it to the remote syncRsp endpoint for modules in RattletrapInitModuleEnum.MODULES,
 * and logs it. syncRattletrapInfo applies this pattern to its own module: it fetches config over
 * HTTP, replaces the config hash, and reports SUCCESS or ERROR, raising an alarm on failure.
 * getParam then reads single values from that hash.
 */
package com.melrerel.rattletrap.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.system.dto.TuskModuleInitInfo;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Makes the rattletrapLettuceClient bean initialize before this one, because every Redis access
 * here goes through the static RattletrapLettuceClient.getInstance().
 */
@DependsOn(value = {"rattletrapLettuceClient"})
@Component
public class RattletrapInitHelper {
    private static final Logger log = LoggerFactory.getLogger(RattletrapInitHelper.class);

    // Key of the Redis hash that holds the fetched config. syncRattletrapInfo rewrites it and
    // getParam reads from it.
    public static final String RATTLETRAP_CONFIG = RattletrapRedisKeyEnum.LOTHAR_RATTLETRAP_CONFIG.getValue();

    // Key of the Redis hash that maps each module name to its latest status record.
    public static final String INIT_RATTLETRAP = "init_rattletrap";
    private static final String MODULE_SYNC_RATTLETRAP_INFO = RattletrapInitModuleEnum.MODULE_SYNC_RATTLETRAP_INFO.getName();

    //-- rattletrap应用 config info
    public static final String CLOSE_DOOR_IN_ELE = "close_door_in_ele";
    public static final String AGV_MODE = "agv_mode";
    public static final String ELE_DEVICE_LIST = "ele_device_list";

    public static final String AUDIBLE_VISUAL_ALARMS = "audible_visual_alarms";

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    // hset overwrites the module's field, so only the newest status for each module is kept.
    private void update(TuskModuleInitInfo moduleInitInfo) {
        RattletrapLettuceClient.getInstance().hset(INIT_RATTLETRAP, moduleInitInfo.getName(), moduleInitInfo);
    }

    /**
     * reset
     */
    public void resetInitInfo() {
        // Deletes the whole hash, which drops the recorded status of every module at once.
        RattletrapLettuceClient.getInstance().del(INIT_RATTLETRAP);
        log.info("[MODULE_INIT_INFO][CLEAR]");
    }

    /**
     * sync module info, response => init-response message
     *
     * @param moduleName module name
     * @param code       code
     * @param msg        msg
     */
    public void syncInitResInfo(String moduleName, Integer code, String msg) {
        // The timestamp is taken when the record is built, not when it reaches Redis or the remote
        // side.
        TuskModuleInitInfo moduleInitInfo =
                new TuskModuleInitInfo(LotharUtil.getTuskServiceId(), moduleName,
                        code, msg, DateUtil.formatDateTime(new Date()));
        update(moduleInitInfo);
        // The post is skipped for modules outside MODULES (see updateModelInitInfo2Lothar).
        updateModelInitInfo2Lothar(moduleInitInfo);
        LoggerUtil.logInfo(moduleInitInfo);
    }

    /**
     * sync module info, response => init-response message
     *
     * @param moduleName module name
     * @param resultEnum result Enum
     */
    public void syncInitResInfo(String moduleName, ResultEnum resultEnum) {
        TuskModuleInitInfo moduleInitInfo =
                new TuskModuleInitInfo(LotharUtil.getTuskServiceId(), moduleName,
                        resultEnum.getCode(), resultEnum.getMessage(), DateUtil.formatDateTime(new Date()));
        update(moduleInitInfo);
        updateModelInitInfo2Lothar(moduleInitInfo);
        LoggerUtil.logInfo(moduleInitInfo);
    }

    /**
     * add module info
     *
     * @param moduleName module name
     */
    public void addInitResInfo(String moduleName) {
        // The INITIALIZING state is stored and logged but not posted. Only the results from
        // syncInitResInfo go to the remote side.
        TuskModuleInitInfo moduleInitInfo = new TuskModuleInitInfo(LotharUtil.getTuskServiceId(), moduleName,
                ResultEnum.INITIALIZING.getCode(), ResultEnum.INITIALIZING.getMessage(),
                DateUtil.formatDateTime(new Date()));
        update(moduleInitInfo);
        LoggerUtil.logInfo(moduleInitInfo);
    }

    /**
     * 同步rattletrap信息
     */
    @TuskServiceInfo
    public void syncRattletrapInfo() {
        // A failure at any step, such as the request, JSON parsing or a bad cast, ends in the
        // catch. This records ERROR for the module instead of leaving it INITIALIZING.
        try {
            // 登记状态
            addInitResInfo(MODULE_SYNC_RATTLETRAP_INFO);

            String path = LotharUtil.getRattletrapUrl("rattletrapInfo");
            String responseOfPaladinConfig =
                    OkHttpUtil.getInstance(0).doGet(path, LotharUtil.getHeaders());
            HttpResult resultVo = JSON.parseObject(responseOfPaladinConfig, HttpResult.class);
            // If the body parses to null or the code differs from SUCCESS, ERROR is recorded with
            // the raw response and an LS0003 alarm is raised. The existing config hash stays as it
            // was.
            if (null == resultVo || !resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
                String msg = "同步rattletrapInfo失败, response=[" + responseOfPaladinConfig + "]";
                syncInitResInfo(MODULE_SYNC_RATTLETRAP_INFO, ResultEnum.ERROR.getCode(), msg);
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0003.getCode());
                return;
            }
            // The payload must be a JSON object; any other shape fails the cast and is handled by
            // the catch.
            JSONObject jsonObject = (JSONObject) resultVo.getData();
            Map map = JSONObject.parseObject(jsonObject.getString(
                    "addConfig"), Map.class);
            // Deleting first means the config is fully replaced, not merged, so keys removed
            // upstream do not linger.
            RattletrapLettuceClient.getInstance().del(RATTLETRAP_CONFIG);
            RattletrapLettuceClient.getInstance().hmset(RATTLETRAP_CONFIG, map);
            syncInitResInfo(MODULE_SYNC_RATTLETRAP_INFO, ResultEnum.SUCCESS);
        } catch (Exception e) {
            String msg = "同步rattletrapInfo异常, exception=[" + e.getMessage() + "]";
            // The stored record gets the bare exception message, while the alarm gets the prefixed
            // text.
            syncInitResInfo(MODULE_SYNC_RATTLETRAP_INFO, ResultEnum.ERROR.getCode(), e.getMessage());
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0003.getCode());
            LoggerUtil.logError("syncRattletrapInfo", e);
        }
    }

    // Static, so callers need no bean reference. It reads one field of the hash written by
    // syncRattletrapInfo.
    public static Object getParam(String param) {
        return RattletrapLettuceClient.getInstance().hget(RATTLETRAP_CONFIG, param);
    }

    /**
     * 更新模块初始化信息到雷神
     *
     * @param moduleInitInfo 模块初始化DTO
     */
    public void updateModelInitInfo2Lothar(TuskModuleInitInfo moduleInitInfo) {
        // Modules outside MODULES are kept only in Redis and in the log.
        if (!RattletrapInitModuleEnum.MODULES.contains(moduleInitInfo.getName())) {
            return;
        }
        String url = LotharUtil.getRattletrapUrl("syncRsp");
        OkHttpUtil.getInstance(0).doPostJson(url, JSON.toJSONString(moduleInitInfo),
                LotharUtil.getHeaders());
    }

}
