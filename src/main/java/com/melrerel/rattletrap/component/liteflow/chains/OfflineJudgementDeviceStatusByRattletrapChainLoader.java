/*
 * Registers a LiteFlow chain that checks one device against nested conditions and, depending on
 * the offline check, runs either the status-and-alarm branch or the alarm deletion. Building waits
 * on preLoadChains returning true, and INIT_SUCCESS becomes true only after a successful build.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public final class OfflineJudgementDeviceStatusByRattletrapChainLoader {

    public static final String CHAIN_NAME = "offlineJudgementDeviceStatusByRattletrapChain";
    public static boolean INIT_SUCCESS = false;

    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /**
     * Checks the device heartbeat; an offline device gets its status set to offline
     * (offlineDeviceStatusCmp) and an alarm (createAlarm4OfflineDeviceStatusCmp),
     * otherwise the offline alarm is deleted (deleteAlarm4OfflineDeviceStatusCmp).
     */
    public static void loadChain() throws Exception {
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }
        // The ELSE binds to IF(checkDeviceIsOfflineCmp, ...), so
        // deleteAlarm4OfflineDeviceStatusCmp runs only when that check returns false; if
        // delStatusIfAbsentConfig or getDeviceHbCmp returns false, no alarm component runs at all.
        // createAlarm4OfflineDeviceStatusCmp additionally needs offlineDeviceStatusCmp to return
        // true.
        String el = "THEN(IF(delStatusIfAbsentConfig, IF(getDeviceHbCmp, IF(checkDeviceIsOfflineCmp, IF(offlineDeviceStatusCmp, createAlarm4OfflineDeviceStatusCmp)).ELSE(deleteAlarm4OfflineDeviceStatusCmp))))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el)
                    .build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // A parse error is caught and followed by a rule reload; the flag stays false.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
