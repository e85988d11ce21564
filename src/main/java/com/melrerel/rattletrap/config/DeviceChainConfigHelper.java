/*
 * Loads device chain settings when an "INIT" event arrives. It fetches them over HTTP, groups each
 * device's chain-mode-to-chain-id pairs, writes one Redis hash per device, and then asks LiteFlow
 * to reload its rules. The init helper tracks the run: the module is registered first and then
 * marked as success, or as error with the raw response or exception message. getChainId reads the
 * same hashes, so it returns whatever the latest sync wrote. The sync only merges fields into the
 * hashes and never calls deleteAll.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.common.device.dto.DeviceChainConfigDto;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.DeviceActivityContext;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.yomahub.liteflow.core.FlowExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceChainConfigHelper implements EventListener {
    private static final Logger log = LoggerFactory.getLogger(DeviceChainConfigHelper.class);
    /**
     * Prefix for the per-device hashes: appending a device name gives a hash whose fields are
     * chain modes and whose values are chain ids.
     */
    private static final String KEY = "rattletrap:config:chain:";

    private static final String MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO = RattletrapInitModuleEnum.MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO.getName();
    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;
    /**
     * Not required, so the field can be null; reloadRule catches and logs any exception from its
     * calls instead of failing the sync.
     */
    @Autowired(required = false)
    private FlowExecutor flowExecutor;

    @Override
    public void handleEvent(Event event) {
        // Only the "INIT" message starts a sync; every other event is ignored.
        if ("INIT".equals(event.getMessage())) {
            syncDeviceChainConfig();
        }
    }

    private void syncDeviceChainConfig() {
        try {
            // The module is registered before the network call, so every later success or error
            // status refers to it.
            rattletrapInitHelper.addInitResInfo(MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO);
            String path = LotharUtil.getRattletrapUrl("deviceChainConfig");
            String response = OkHttpUtil.getInstance(0).doGet(path, LotharUtil.getHeaders());
            HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
            // A null parse result or a non-success code ends the run with error status and the raw
            // response, and leaves Redis unchanged.
            if (null == resultVo || !resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO, ResultEnum.ERROR.getCode(), "response=" + response);
                return;
            }
            // The generic data is serialized back to JSON and parsed again to turn it into typed
            // DTOs.
            List<DeviceChainConfigDto> deviceChainConfigDtoList = JSON.parseArray(JSON.toJSONString(resultVo.getData()), DeviceChainConfigDto.class);
            Map<String, Map<String, String>> deviceNameAndChainInfoMap = new HashMap<>();
            for (DeviceChainConfigDto deviceChainConfigDto : deviceChainConfigDtoList) {
                // Entries with an empty chain config are skipped, so a device whose entries are
                // all empty gets no hash write.
                if (CollectionUtil.isEmpty(deviceChainConfigDto.getChainConfig())) {
                    continue;
                }
                // Several entries can share a device name, and their maps are merged with later
                // ones overwriting. For example, {A:"c1"} followed by {A:"c2",B:"c3"} gives
                // {A:"c2",B:"c3"}.
                Map<String,String> chainModeAndNameMap = deviceNameAndChainInfoMap.get(deviceChainConfigDto.getDeviceName());
                if (CollectionUtil.isEmpty(chainModeAndNameMap)) {
                    chainModeAndNameMap = new HashMap<>();
                }
                chainModeAndNameMap.putAll(deviceChainConfigDto.getChainConfig());
                deviceNameAndChainInfoMap.put(deviceChainConfigDto.getDeviceName(),chainModeAndNameMap);
            }
            // Redis is written before the reload. Success is reported after both steps, and
            // because reloadRule swallows its own exceptions, a failed reload still ends as
            // success.
            updateAll(deviceNameAndChainInfoMap);
            reloadRule();
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO, ResultEnum.SUCCESS);
        } catch (Exception e) {
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO, ResultEnum.ERROR.getCode(), e.getMessage());
            LoggerUtil.logError("syncDeviceChainConfig", e);
        }
    }

    private void reloadRule() {
        try {
            // Runs the chain "invalid" with an empty DeviceChain and then reloads. If the first
            // call throws, the reload is skipped and only the error is logged.
            flowExecutor.execute2Resp("invalid",new DeviceChain(), DeviceActivityContext.class);
            flowExecutor.reloadRule();
        } catch (Exception e) {
            LoggerUtil.logError("reloadRule",e);
        }
    }

    public static String getChainId(String deviceName,String chainMode) {
        // Returns null when the device hash or the mode field is absent; otherwise the value is
        // converted with String.valueOf.
        Object obj = RattletrapLettuceClient.getInstance().hget(KEY + deviceName, chainMode);
        if (null == obj) {
            return null;
        }
        return String.valueOf(obj);
    }

    /**
     * hmset adds or overwrites the given fields and keeps any other fields already in a device's
     * hash.
     */
    public static void updateAll(Map<String, Map<String, String>> deviceNameAndChainInfoMap) {
        for (Map.Entry<String, Map<String, String>> entry : deviceNameAndChainInfoMap.entrySet()) {
            RattletrapLettuceClient.getInstance().hmset(KEY + entry.getKey(), entry.getValue());
        }
    }

    private static Set keys() {
        return RattletrapLettuceClient.getInstance().keys(KEY + "*");
    }

    /**
     * Deletes every key matching the prefix pattern, one del call per key.
     */
    public static void deleteAll() {
        Set<String> set = keys();
        for (String key : set) {
            RattletrapLettuceClient.getInstance().del(key);
        }
    }
}
