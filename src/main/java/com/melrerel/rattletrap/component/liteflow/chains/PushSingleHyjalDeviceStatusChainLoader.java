/*
 * Registers with LiteFlow the chain that gathers one device's status for Hyjal. The chain is a
 * single EL string of nested IF steps. loadChain first passes the dependency list, which is empty
 * here, to RattletrapChainConfigHelper.preLoadChains and stops if that returns false. Otherwise it
 * builds the chain under CHAIN_NAME and sets INIT_SUCCESS. A parse failure leaves the flag as it
 * was and asks the FlowExecutor bean to reload its rules.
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
 * 构建流转链-单个设备状态推送至Hyjal
 * </br>
 */
public final class PushSingleHyjalDeviceStatusChainLoader {
    /**
     * 构建流转链的流转ID
     * </br>
     */
    public static final String CHAIN_NAME = "pushSingleHyjalDeviceStatusChainLoader";

    /**
     * 构建流转链是否初始化成功
     * </br>
     */
    public static boolean INIT_SUCCESS = false;

    /**
     * 依赖的子链加载类列表
     * </br>
     */
    private static final List<Class<?>> DEPENDENT_CHAIN_LOADER_LIST = List.of();

    /**
     * Only ELParseException is caught; any other exception from preLoadChains or the builder
     * propagates to the caller through the declared Exception.
     */
    public static void loadChain() throws Exception {
        // 预加载配置，获取依赖链状态
        boolean preLoadSuccess = RattletrapChainConfigHelper.preLoadChains(DEPENDENT_CHAIN_LOADER_LIST);

        // 依赖链加载失败
        if (!preLoadSuccess) {
            // Returning here skips building, so INIT_SUCCESS keeps whatever value it already had,
            // which is false on a first call.
            return;
        }

        //定义流程链
        String chain =
                // 根据地图ID获取服务ID
                "THEN(IF(getTuskServiceIdByMapIdCmp," +
                        // 根据服务ID获取设备状态Map
                        "IF(getDeviceStatusMapByTuskServiceIdCmp," +
                        // 根据设备名和设备类型获取设备状态
                        "IF(getDeviceStatusByDeviceNameAndDeviceTypeAndDeviceStatusMapCmp," +
                        // 根据服务ID获取Paladin-Lettuce客户端
                        "IF(getPaladinLettuceClientByTuskServiceIdCmp," +
                        // 根据设备名和设备类型获取设备活动记录
                        "IF(getPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp," +
                        // 获取设备命令执行状态
                        "IF(getDeviceCmdStatusCmp," +
                        // 添加设备路径信息到设备状态中
                        "IF(addDevicePath2HyjalDeviceStatusCmp," +
                        // 添加任务信息到设备状态
                        "IF(addTaskInfo2HyjalDeviceStatusCmp," +
                        // 根据设备名和设备类型获取设备OAM数据
                        "IF(getDeviceOamByDeviceNameAndDeviceTypeCmp," +
                        // 将设备OAM数据添加到设备状态中
                        "IF(addDeviceOam2HyjalDeviceStatusCmp," +
                        // 根据设备名和设备类型获取设备告警数据
                        "IF(getDeviceAlarmByDeviceNameAndDeviceTypeCmp," +
                        // 将设备告警数据添加到设备状态中
                        "addDeviceAlarm2HyjalDeviceStatusCmp" +
                        "))))))))" +
                        "))))";

        // Each IF runs its second argument only when its first, a boolean component, yields true,
        // so a false at any step ends the chain there. For example, if getDeviceCmdStatusCmp
        // yields false, none of the six later components run. The twelve closing brackets close
        // the eleven IFs and the outer THEN.
        try {
            // 创建任务流转链
            LiteFlowChainELBuilder.createChain()
                    .setChainId(CHAIN_NAME)
                    .setEL(chain)
                    .build();

            // Reached only when build returns without throwing; nothing in this class ever resets
            // the flag to false.
            INIT_SUCCESS = true;
        } catch (ELParseException e) {
            // If getBean returns null, requireNonNull throws NullPointerException instead of
            // reloading, and that exception escapes loadChain.
            Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        }
    }
}
