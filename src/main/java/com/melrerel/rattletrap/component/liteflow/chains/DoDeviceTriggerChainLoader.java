/*
 * Builds a chain that decides whether and how to run the device trigger chain. If
 * checkDeviceTriggerExecutableCmp is false, nothing runs. If the trigger is uncompleted,
 * executeDeviceTriggerChainLoader runs directly. Otherwise, when CheckDeviceTriggerActivableCmp
 * and then createDeviceTriggeredCmp both return true, the trigger is created and then executed.
 * Building is gated on the helper accepting the single dependency loader.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public class DoDeviceTriggerChainLoader {

    /**
     * The registered chain id ends in "Loader", in the same way as
     * executeDeviceTriggerChainLoader, the sub-chain id named in the expression.
     */
    public static final String CHAIN_NAME = "doDeviceTriggerChainLoader";

    /**
     * True only after the chain is built without a parse error.
     */
    public static boolean INIT_SUCCESS = false;

    /**
     * Immutable one-element list of input parameter keys; List.of rejects modification and null
     * elements.
     */
    public final static List<String> INPUT_PARAM_KEYS = List.of("device_status");

    /**
     *  依赖的其他链
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            ExecuteDeviceTriggerChainLoader.class
    );

    /**
     * 加载链
     */
    public static void loadChain() throws Exception {
        // Returns early without building when the dependency loader is not accepted.
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }

        // 执行设备trigger: 未完成则继续执行, 否则可激活时先创建再执行
        String el = "THEN(IF(checkDeviceTriggerExecutableCmp, " +
                        "IF(checkDeviceTriggerUncompletedCmp, " +
                            "executeDeviceTriggerChainLoader, " +
                            "IF(CheckDeviceTriggerActivableCmp, IF(createDeviceTriggeredCmp,executeDeviceTriggerChainLoader))" +
                        ")" +
                    ")" +
                ")";


        try {
            // The nested IFs have no ELSE branches, so a false activable or create check ends the
            // chain without executing the trigger.
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el).build();
            // Reached only if build() completes normally.
            INIT_SUCCESS = true;
        }catch (ELParseException elParseException){
            // The parse error is absorbed by reloading all rules; requireNonNull throws if no
            // FlowExecutor bean is available.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }
}
