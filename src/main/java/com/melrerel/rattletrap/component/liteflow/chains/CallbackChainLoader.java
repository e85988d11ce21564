/*
 * Builds callbackChain, which runs the Rattletrap, task and LEGO callback chains in parallel
 * through WHEN. Before building, it hands those three loaders to the helper's preLoadChains.
 * INIT_SUCCESS turns true only after the EL chain is built, and the startup runner reads it
 * reflectively to decide success and to skip rebuilding.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

/**
 * 初始化回调链
 */
public final class CallbackChainLoader {
    public static final String CHAIN_ID = "callbackChain";
    public static boolean INIT_SUCCESS = false;

    // 配置好回调链的依赖模块
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            CallbackTaskChainLoader.class,
            CallbackLegoChainLoader.class,
            CallbackRattletrapChainLoader.class
    );

    /**
     * A false result from preLoadChains returns early and leaves INIT_SUCCESS false, because the
     * EL names the three sub-chains by id.
     */
    public static void loadChain() throws Exception {
        // 加载依赖模块
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            // 依赖异常
            return;
        }
        String el = "THEN(WHEN(callbackRattletrapChain, callbackTaskChain, callbackLegoChain))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(el)
                    .build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // On a parse failure the flag stays false and the rules are reloaded; any other
            // exception propagates to the caller.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
