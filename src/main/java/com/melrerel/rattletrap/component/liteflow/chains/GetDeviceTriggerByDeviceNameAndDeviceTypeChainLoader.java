/*
 * Registers a two-step LiteFlow chain in which getDeviceStatusCmp runs only when
 * getTriggerConfigCmp returns true, with no ELSE branch, so a false answer ends the chain.
 * Building happens only when preLoadChains returns true, and INIT_SUCCESS becomes true only after
 * build succeeds.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public final class GetDeviceTriggerByDeviceNameAndDeviceTypeChainLoader {

    public static final String CHAIN_ID = "getDeviceTriggerByDeviceNameAndDeviceTypeChain";

    public static boolean INIT_SUCCESS = false;

    /**
     * Immutable one-element list holding the key device_status; List.of rejects later changes.
     */
    public static final List<String> INPUT_PARAM_KEYS = List.of(
            "device_status"
    );

    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /**
     * Gets the trigger config, then the device status.
     */
    public static void loadChain() throws Exception {
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }

        String el = "THEN(IF(getTriggerConfigCmp, getDeviceStatusCmp))";

        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(el)
                    .build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // Parse failures leave INIT_SUCCESS false; requireNonNull throws if no FlowExecutor
            // bean is returned.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
