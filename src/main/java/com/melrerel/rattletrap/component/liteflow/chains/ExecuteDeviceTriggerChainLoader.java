package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

/**
 * Chain id: executeDeviceTriggerChainLoader<br><br>
 * Design as follows: <br><br>
 *              First obtain an activated trigger<br>
 *              If the device trigger is already complete, run the substitution<br>
 *              Otherwise get the triggered activity and check whether it has been completed<br>
 *              When completed, complete the device trigger; otherwise execute the triggered activity<br>
 */
public class ExecuteDeviceTriggerChainLoader {

    public static final String CHAIN_NAME = "executeDeviceTriggerChainLoader";
    public static boolean INIT_SUCCESS = false;

    /**
     * Handed to preLoadChains before this chain is built. If that call returns false, nothing is
     * built.
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            DoDeviceActivityChainLoader.class
    );

    /** impl load chain */
    public static void loadChain() throws Exception {
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }
        // The three-argument IF takes its third argument as the else branch. A completed trigger
        // goes to substitutionCmp; otherwise the triggered activity is fetched. Nothing runs if
        // getActivatedTriggerCmp returns false.
        String el = "THEN(IF(getActivatedTriggerCmp, IF(checkDeviceTriggerCompletionCmp,substitutionCmp, "
                + "IF(getTriggeredActivityCmp, IF(checkTriggerActivityCompletionCmp,completeDeviceTriggerCmp, executeTriggeredActivityCmp)))))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el).build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // INIT_SUCCESS stays false after the reload. requireNonNull throws if no FlowExecutor
            // bean is returned.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
