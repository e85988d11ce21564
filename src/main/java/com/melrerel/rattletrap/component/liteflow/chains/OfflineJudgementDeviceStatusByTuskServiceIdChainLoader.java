/*
 * Registers a LiteFlow chain that builds three per-service-id collections through gated steps,
 * then runs two final components together. Building waits on preLoadChains returning true.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public final class OfflineJudgementDeviceStatusByTuskServiceIdChainLoader {

    public static final String CHAIN_NAME = "offlineJudgementDeviceStatusByTuskServiceIdChain";
    public static boolean INIT_SUCCESS = false;

    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /**
     * Collects heartbeats and statuses per Tusk service id, then in parallel sets the offline status
     * (offlineDeviceStatusByTuskServiceIdCmp) and creates the alarms (createAlarm4OfflineDeviceStatusByTuskServiceIdCmp).
     */
    public static void loadChain() throws Exception {
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }
        // The three map components are IF conditions, so any one returning false stops the chain
        // before the WHEN. Inside WHEN, LiteFlow runs both components in parallel, so neither the
        // status update nor the alarm creation may rely on the other having finished first.
        String el = "THEN(IF(getAllTuskServiceIdAndDeviceHbMapCmp, "
                + "IF(getAllTuskServiceIdAndDeviceStatusMapCmp, "
                + "IF(getAllTuskServiceIdAndOfflineDeviceStatusMapCmp, "
                + "WHEN(offlineDeviceStatusByTuskServiceIdCmp, createAlarm4OfflineDeviceStatusByTuskServiceIdCmp)))))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el).build();
            // Reached only when build returns normally; a parse error leaves the flag false.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
