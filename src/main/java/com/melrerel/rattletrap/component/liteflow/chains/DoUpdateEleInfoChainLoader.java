/*
 * Registers a LiteFlow chain of six components nested as gates: each IF runs its second argument
 * only when its first component returns true, so updateAreaStatusCmp runs only after all five
 * earlier checks pass, in that order. Unlike most loaders here, it calls no preLoadChains step.
 * The chain exists under CHAIN_NAME only once loadChain has built it.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

/**
 * Chain id: doUpdateEleInfoChainLoader<br><br>
 *              EL: THEN(IF(getElevatorAreaCmp, IF(getEleStatusCmp, IF(getPaladinLettuceClientByMapZCmp, IF(getElevatorModeCmp, IF(getElevatorFloorCmp,updateAreaStatusCmp))))))
 */
public class DoUpdateEleInfoChainLoader {

    public static final String CHAIN_NAME = "doUpdateEleInfoChainLoader";

    public static boolean INIT_SUCCESS = false;

    public static final List<String> INPUT_PARAM_KEYS = List.of();


    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
    );

    /**
     * Builds the chain; on an EL parse error the rules are reloaded instead.
     */
    public static void loadChain() throws Exception {

        String el = "THEN(IF(getElevatorAreaCmp, IF(getEleStatusCmp, IF(getPaladinLettuceClientByMapZCmp, IF(getElevatorModeCmp, IF(getElevatorFloorCmp,updateAreaStatusCmp))))))";

        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el).build();
            // Reached only when build returns normally; a parse error leaves the flag false and
            // triggers a rule reload on the Spring FlowExecutor instead.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
