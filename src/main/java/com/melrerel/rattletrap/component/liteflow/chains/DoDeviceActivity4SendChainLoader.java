/*
 * Builds and registers the LiteFlow chain "doDeviceActivity4SendChain", which routes a device
 * activity to one of thirteen per-type sub-chains. loadChain first hands the dependency loader
 * list to RattletrapChainConfigHelper.preLoadChains and stops if that returns false. Otherwise it
 * assembles the EL expression, builds the chain under CHAIN_ID and sets INIT_SUCCESS. A parse
 * failure does not propagate; it triggers a full rule reload through the Spring-managed
 * FlowExecutor instead.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.RollerDropChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.RollerPickChainLoader;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.List;
import java.util.Objects;

public final class DoDeviceActivity4SendChainLoader {

    /**
     *  链ID
     */
    public static final String CHAIN_ID = "doDeviceActivity4SendChain";

    /**
     * Becomes true only after build() returns without an ELParseException; a rejected dependency
     * list or a parse failure leaves it as it was.
     */
    public static boolean INIT_SUCCESS = false;

    /**
     *  依赖的其他链
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            DoDeviceCommonActivityChainLoader.class,
            DoDeviceCancelActivityChainLoader.class,
            DoDeviceChargeActivityChainLoader.class,
            DoDeviceGetTrayActivityChainLoader.class,
            DoDeviceMoveActivityChainLoader.class,
            DoDevicePauseActivityChainLoader.class,
            DoDevicePutTrayActivityChainLoader.class,
            DoDeviceResumeActivityChainLoader.class,
            DoDeviceScanTrayCodeActivityChainLoader.class,
            DoDeviceSwitchMapActivityChainLoader.class,
            DoDeviceRotateActivityChainLoader.class,
            RollerPickChainLoader.class,
            RollerDropChainLoader.class
    );

    /**
     *  加载链
     */
    public static void loadChain() throws Exception {
        // When the helper rejects the dependency list, no chain is built and INIT_SUCCESS keeps
        // its previous value.
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }

        // IF has no ELSE here, so when getDeviceActivityProtocolCmp is false the chain ends
        // without dispatching. When it is true, the result of getPaladinDeviceActivityTypeCmp
        // picks which of the thirteen listed chain ids runs, so every id named here must match a
        // chain registered by a loader in the dependency list.
        String el = "THEN(" +
                "IF(getDeviceActivityProtocolCmp, " +
                "SWITCH(getPaladinDeviceActivityTypeCmp).to(" +
                "doDeviceCommonActivityChain, " +
                "doDeviceCancelActivityChain, " +
                "doDeviceChargeActivityChain, " +
                "doDeviceGetTrayActivityChain, " +
                "doDeviceMoveActivityChain, " +
                "doDevicePauseActivityChain, " +
                "doDevicePutTrayActivityChain, " +
                "doDeviceResumeActivityChain, " +
                "doDeviceScanTrayCodeActivityChain, " +
                "doDeviceRotateActivityChain, " +
                "rollerPickChain, " +
                "rollerDropChain, " +
                "doDeviceSwitchMapActivityChain" +
                ")))";

        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(el).build();
            // Set only after the build has succeeded, so callers can tell a registered chain from
            // a skipped or failed one.
            INIT_SUCCESS = true;
        }catch (ELParseException elParseException){
            // A malformed expression is not rethrown; all rules are reloaded instead, and
            // requireNonNull turns a missing FlowExecutor bean into a NullPointerException.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
