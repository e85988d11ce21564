/*
 * Builds "doDeviceRotateActivityChain" once the helper accepts its two dependency loaders. When
 * the chain runs, it completes the activity state if the rotate activity has finished. Otherwise
 * it sends the rotate activity and starts timeoutCmp in parallel. A clean build sets INIT_SUCCESS,
 * while an EL parse error reloads all rules.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public class DoDeviceRotateActivityChainLoader {

    /**
     *  链ID
     */
    public static final String CHAIN_NAME = "doDeviceRotateActivityChain";

    public static boolean INIT_SUCCESS = false;

    /**
     *  依赖的其他链
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            CallbackChainLoader.class,
            SendDeviceRotateActivityChainLoader.class
    );

    /**
     *  加载链
     */
    public static void loadChain() throws Exception {
        // Returns early, building nothing, when the dependency loaders are rejected.
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }

        /*
         *  1.如果完成旋转活动回调,则完成活动状态更新;
         *  2.否则并行执行下发旋转活动链与超时组件
         */
        String el = "THEN(IF(checkDeviceRotateActivityCompletionCmp, " +
                "completeDeviceActivityStateCmp).ELSE(WHEN(sendDeviceRotateActivityChain, timeoutCmp)))";

        //加载旋转活动链
        try {
            // sendDeviceRotateActivityChain must already be registered for the ELSE branch to
            // resolve.
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el).build();
            // Set only when build() completes normally.
            INIT_SUCCESS = true;
        }catch (ELParseException elParseException){
            // The parse error is absorbed by a rule reload; a null FlowExecutor bean raises
            // NullPointerException.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
