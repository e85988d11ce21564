/*
 * Registers a LiteFlow chain of five lookups in nesting order: device status by name and type, map
 * id from that status, Tusk service id from map id, Paladin Lettuce client from service id, then
 * the device activity for that client and the robot. Each IF runs its inner step only when its
 * component returns true, so the first false answer ends the chain. Building waits on
 * preLoadChains returning true.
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
 * Through the device name and robot, query the corresponding execution content (device activity)
 */
public final class GetDeviceActivityByDeviceNameAndRobotChainLoader {

    public static final String CHAIN_ID = "getDeviceActivityByDeviceNameAndRobotChain";
    public static boolean INIT_SUCCESS = false;

    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
    );

    /** impl load chain */
    public static void loadChain() throws Exception {
        if (!RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST)) {
            return;
        }
        String el = "THEN(IF(getDeviceStatusByDeviceNameAndDeviceTypeCmp, "
                + "IF(getMapIdByDeviceStatusCmp, "
                + "IF(getTuskServiceIdByMapIdCmp, "
                + "IF(getPaladinLettuceClientByTuskServiceIdCmp, "
                + "getPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp)))))";

        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(el)
                    .build();
            // Reached only when build returns; an ELParseException skips it and triggers a rule
            // reload.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
