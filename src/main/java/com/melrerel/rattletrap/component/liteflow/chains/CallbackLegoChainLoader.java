/*
 * Builds callbackLegoChain. When checkDeviceActivityFromLegoCmp passes, a nested IF runs
 * callbackLegoLotharDetailCmp, and callbackDeviceActivityStateCmp runs only if that also passes.
 * With no dependency list, the startup runner treats it as a leaf and calls loadChain directly.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.Objects;

/**
 * 初始化针对LEGO的回调链
 */
public final class CallbackLegoChainLoader {
    public static final String CHAIN_ID = "callbackLegoChain";
    public static boolean INIT_SUCCESS = false;

    public static void loadChain() {
        String el = "THEN(IF(checkDeviceActivityFromLegoCmp, IF(callbackLegoLotharDetailCmp, callbackDeviceActivityStateCmp)))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(el)
                    .build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // A parse failure leaves INIT_SUCCESS false, which the runner logs as a failed load.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }
}
