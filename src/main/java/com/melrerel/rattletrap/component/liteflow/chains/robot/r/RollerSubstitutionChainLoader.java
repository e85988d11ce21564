/*
 * Registers the single-node LiteFlow chain "rollerSubstitutionChain", which only runs
 * substitutionCmp. It has no chain dependencies, and it follows the same preload, build and
 * reload-on-parse-failure sequence as the other loaders.
 */
package com.melrerel.rattletrap.component.liteflow.chains.robot.r;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

/**
 * Static-only loader; callers read INIT_SUCCESS after loadChain to learn whether the chain was
 * registered.
 */
public final class RollerSubstitutionChainLoader {
    /**
     * chainId
     */
    public static final String CHAIN_ID = "rollerSubstitutionChain";

    /**
     * 装载chain是否成功
     */
    public static boolean INIT_SUCCESS = Boolean.FALSE;

    /**
     * 需要依赖的chain s
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /**
     * 加载规则chain
     *
     * @throws Exception 装载规则chain产生的异常
     */
    public static void loadChain() throws Exception {

        // Returns early when the helper answers Boolean.FALSE, even though the dependency list is
        // empty.
        if (Boolean.FALSE == RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }

        // 滚筒替代任务
        String el = "THEN(substitutionCmp)";

        // A parse error triggers a rule reload without setting INIT_SUCCESS; other exceptions
        // propagate to the caller.
        try {
            // 获取规则构造器并构造成chain
            LiteFlowChainELBuilder.createChain().setChainId(CHAIN_ID).setEL(el).build();

            // 构造成功
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // 解析失败时刷新规则
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }
}
