/*
 * At application start, reloads the LiteFlow rules and then builds every chain registered in the
 * helper's id-to-class map, building each chain's dependencies depth-first before the chain
 * itself. Everything runs through reflection on the loader classes. A private static
 * DEPENDENT_CHAIN_LOADER_LIST supplies dependencies, a static INIT_SUCCESS flag reports and
 * remembers success, and a static no-arg loadChain does the build. Failures are logged per chain,
 * so one bad chain does not stop the others.
 */
package com.melrerel.rattletrap.component.liteflow;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.chains.helper.RattletrapChainConfigHelper;
import com.yomahub.liteflow.core.FlowExecutor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 项目启动后重新调用reloadRule,并按依赖顺序加载各链
 */
@Component
public class InitChainCommandLineRunner implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(InitChainCommandLineRunner.class);
    @Override
    public void run(String... args) throws Exception {
        Objects.requireNonNull(SpringContextUtil.getBean(FlowExecutor.class)).reloadRule();
        for (Map.Entry<String, Class<?>> entry : RattletrapChainConfigHelper.CHAIN_ID_AND_CHAIN_CLS_MAP.entrySet()) {
            String chainId = entry.getKey();
            try {
                Class<?> chainClass = entry.getValue();
                if (loadChain(chainClass)) {
                    log.info("Successfully loaded chain: {}", chainId);
                } else {
                    log.warn("Failed to load chain: {}", chainId);
                }
            } catch (Exception e) {
                log.error("Error loading chain: {}", chainId, e);
            }
        }
    }

    /**
     * Returns false as soon as any dependency fails, so a chain is never built over a missing
     * sub-chain. Dependency lists must not form a cycle, since no visited set stops the recursion.
     */
    private static boolean loadChain(Class<?> chainClass) throws Exception {
        List<Class<?>> dependencies = getDependentLoaders(chainClass);
        
        for (Class<?> dependency : dependencies) {
            if (!loadChain(dependency)) {
                log.warn("Failed to load dependent chain: {}", dependency.getSimpleName());
                return false;
            }
        }

        return invokeLoadChainMethod(chainClass);
    }

    private static List<Class<?>> getDependentLoaders(Class<?> chainClass) {
        try {
            Field dependLoaders = chainClass.getDeclaredField("DEPENDENT_CHAIN_LOADER_LIST");
            dependLoaders.setAccessible(true);
            return (List<Class<?>>) dependLoaders.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A loader without this field, such as CallbackLegoChainLoader, counts as having no
            // dependencies.
            return List.of();
        }
    }

    private static boolean invokeLoadChainMethod(Class<?> chainClass) throws Exception {
        try {
            // A chain already built as another chain's dependency has its flag set, so it is built
            // only once.
            if ((Boolean) chainClass.getDeclaredField("INIT_SUCCESS").get(null)) {
                return true;
            }

            chainClass.getDeclaredMethod("loadChain").invoke(null);

            // The flag is read again because loadChain catches parse errors and returns normally,
            // leaving it false.
            return (Boolean) chainClass.getDeclaredField("INIT_SUCCESS").get(null);
        } catch (Exception e) {
            log.error("Failed to invoke loadChain method for: {}", chainClass.getSimpleName(), e);
            return false;
        }
    }
}
