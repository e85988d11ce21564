/*
 * Builds the one-step LiteFlow chain that runs sendActivityCmp under CHAIN_ID, the id that
 * dependent loaders list as a prerequisite and name inside their own EL.
 */
package com.melrerel.rattletrap.component.liteflow.chains;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.exception.ELParseException;

import java.util.Objects;

/**
 * 发送动作信息至设备
 * <br/>
 */
public class SendActivityChainLoader {

    /**
     * 流转链ID
     * </br>
     */
    public static final String CHAIN_ID = "sendActivityChain";

    /**
     * 构建流转链是否初始化成功
     */
    public static boolean INIT_SUCCESS = false;

    /**
     * Unlike its dependents, this method calls no preload helper and declares no checked
     * exception.
     */
    public static void loadChain() {
        // 定义流程链
        String chain = "THEN(sendActivityCmp)";

        // Only ELParseException is handled here; any other unchecked exception from the builder
        // escapes to the caller.
        try {
            // 创建任务流转链
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(chain)
                    .build();

            // Set only after build succeeds; the parse-failure path leaves the flag unchanged.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // 解析失败时重新加载规则
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
