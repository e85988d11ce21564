/*
 * Builds "doDeviceActivityChain", which runs getDeviceActivityStateCmp first and then the send and
 * callback activity chains in parallel. Building happens only after the helper accepts the two
 * dependency loaders, whose chains the expression names.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public final class DoDeviceActivityChainLoader {

    public static final String CHAIN_ID = "doDeviceActivityChain";

    /**
     * True only once the chain has been built without a parse error.
     */
    public static boolean INIT_SUCCESS = false;

    /**
     *  依赖的其他链
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            DoDeviceActivity4SendChainLoader.class,
            DoDeviceActivity4CallbackChainLoader.class
    );

    /**
     *  加载链
     */
    public static void loadChain() throws Exception {
        // Returns early without building when the dependency loaders are not accepted.
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }
        // THEN makes getDeviceActivityStateCmp finish before WHEN starts
        // doDeviceActivity4SendChain and doDeviceActivity4CallbackChain concurrently.
        String el = "THEN(getDeviceActivityStateCmp,WHEN(doDeviceActivity4SendChain,doDeviceActivity4CallbackChain))";

        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(el).build();
            INIT_SUCCESS = true;
        }catch (ELParseException elParseException){
            // On a parse error the flag stays false and all rules are reloaded through the
            // FlowExecutor bean.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }
}
