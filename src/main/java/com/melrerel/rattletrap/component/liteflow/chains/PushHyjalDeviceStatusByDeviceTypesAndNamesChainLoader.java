/*
 * Registers a LiteFlow chain with the same ten-step shape as the per-type push, but it starts from
 * a status map chosen by device types and names and merges into a type-and-status map. Each fetch
 * is followed by the component that adds its result, and building happens only when preLoadChains
 * returns true.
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
 * According to device types and device names, push the comprehensive status of the designated device instances to Hyjal.
 */
public final class PushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader {

    public static final String CHAIN_NAME
            = "pushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader";
    public static boolean INIT_SUCCESS = false;

    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /** impl load chain */
    public static void loadChain() throws Exception {
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }
        // Each of the first nine components is an IF condition, so the first one returning false
        // ends the chain. The third-party status merge at the innermost level therefore runs only
        // after registration info, activity, config and alarm data have all been fetched and
        // merged.
        String el = "THEN("
                + "IF(getDeviceStatusMapByDeviceTypesAndNamesCmp, "
                + "IF(getAllDeviceRegInfoMapCmp, "
                + "IF(addDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp, "
                + "IF(getDeviceActivityMapByDeviceTypesCmp, "
                + "IF(addDeviceActivity2HyjalDeviceTypeAndStatusMapCmp, "
                + "IF(getAllDeviceConfigMapCmp, "
                + "IF(addDeviceConfig2HyjalDeviceTypeAndStatusMapCmp, "
                + "IF(getAllDeviceAlarmMapCmp, "
                + "IF(addDeviceAlarm2HyjalDeviceTypeAndStatusMapCmp, "
                + "addThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp))))))))))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el)
                    .build();
            // Set only when build returns; stays false after a parse error or when preLoadChains
            // declines.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
