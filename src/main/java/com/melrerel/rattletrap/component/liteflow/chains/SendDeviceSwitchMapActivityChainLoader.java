/*
 * Builds the LiteFlow chain that sends a switch-map activity to a device.
 * perfectDeviceSwitchMapActivityCmp gates the IF, and only a true result runs sendActivityChain
 * followed by executeDeviceActivityStateCmp. loadChain first checks the SendActivityChainLoader
 * dependency through preLoadChains. It sets INIT_SUCCESS after a clean build.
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
 * 构建流转链-设备发送切换地图动作
 * </br>
 */
public class SendDeviceSwitchMapActivityChainLoader {

    /**
     * 流转链ID
     * </br>
     */
    public static final String CHAIN_ID = "sendDeviceSwitchMapActivityChain";

    /**
     * 构建流转链是否初始化成功
     */
    public static boolean INIT_SUCCESS = false;

    /**
     * 依赖的子链加载类列表
     * </br>
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of(
            SendActivityChainLoader.class
    );

    /**
     * Only ELParseException is caught; other exceptions from preLoadChains or the builder reach
     * the caller.
     */
    public static void loadChain() throws Exception {
        // 预加载配置，获取依赖链状态
        boolean preLoadSuccess = RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST);

        // 依赖链加载失败
        if (!preLoadSuccess) {
            // No chain is built after a failed dependency check, and INIT_SUCCESS is left
            // untouched.
            return;
        }

        // 定义流程链
        String chain =
                "THEN(" +
                        // 设备发送动作执行流程
                        "IF(perfectDeviceSwitchMapActivityCmp," +
                        // 发送动作信息
                        "THEN(sendActivityChain,executeDeviceActivityStateCmp)" +
                        ")" +
                        ")";

        // The EL refers to the sub-chain by the literal sendActivityChain, which must match
        // SendActivityChainLoader.CHAIN_ID.
        try {
            // 创建任务流转链
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_ID)
                    .setEL(chain)
                    .build();

            // Reached only if build does not throw; a parse failure keeps the previous flag value.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // 解析失败时重新加载规则
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }

}
