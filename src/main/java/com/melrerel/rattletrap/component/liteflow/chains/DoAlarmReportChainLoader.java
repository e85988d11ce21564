/*
 * Builds the alarm-report chain under the id held in CHAIN_NAME, from a nested IF sequence over
 * alarm components. It does not call preLoadChains and declares no DEPENDENT_CHAIN_LOADER_LIST. As
 * a result, the startup runner's reflective lookup returns an empty list and invokes loadChain
 * directly.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.Objects;

/**
 * 初始化告警上报链
 */
public class DoAlarmReportChainLoader {

    public static final String CHAIN_NAME = "doAlarmReportChainLoader";
    public static boolean INIT_SUCCESS = false;

    public static void loadChain() throws Exception {
        // INIT_SUCCESS depends on this string parsing; a parse error reloads the rules and leaves
        // the flag false.
        String el = "THEN(IF(getOldAlarmReportMapCmp, IF(getCurrentAlarmMapCmp, IF(getAlarmReport4GenerationCmp, IF(getAlarmReport4EliminationCmp, THEN IF(checkAlarmReportableCmp, IF(doAlarmReportCmp, updateAlarmReportCmp,updateAlarmReportingCmp)), updateAlarmListCmp)))))";
        try {
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(el)
                    .build();
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
