/*
 * Registers a LiteFlow chain that assembles a Hyjal device status map for one device type step by
 * step, alternating a fetch component with one that merges the fetched map into the result.
 * Building runs only when preLoadChains returns true, and INIT_SUCCESS is set only after build
 * succeeds.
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
 * According to device type, push the comprehensive device status (registration info, activity,
 * config, alarm and third-party status) to Hyjal.
 */
public final class PushHyjalDeviceStatusByDeviceTypeChainLoader {

    public static final String CHAIN_NAME = "pushHyjalDeviceStatusByDeviceTypeChainLoader";
    public static boolean INIT_SUCCESS = false;

    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /** impl load chain */
    public static void loadChain() throws Exception {

        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }

        // The order is a strict gate of nine IF conditions: status map by type, registration info,
        // merge, activity, merge, config, merge, alarm, merge;
        // addThirdDeviceStatus2HyjalDeviceStatusMapCmp runs only if all nine return true. Any
        // merge step must stay inside the IF of the fetch it depends on.
        String el = "THEN("
                + "IF(getDeviceStatusMapByDeviceTypeCmp, "
                + "IF(getAllDeviceRegInfoMapCmp, "
                + "IF(addDeviceRegInfo2HyjalDeviceStatusMapCmp, "
				+ "IF(getDeviceActivityMapByDeviceTypeCmp, "
				+ "IF(addDeviceActivity2HyjalDeviceStatusMapCmp, "
                + "IF(getAllDeviceConfigMapCmp, "
                + "IF(addDeviceConfig2HyjalDeviceStatusMapCmp, "
                + "IF(getAllDeviceAlarmMapCmp, "
                + "IF(addDeviceAlarm2HyjalDeviceStatusMapCmp, "
                + "addThirdDeviceStatus2HyjalDeviceStatusMapCmp))))))))))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el)
                    .build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // A parse error triggers a rule reload and leaves INIT_SUCCESS false.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
