package com.melrerel.common.extra.spring;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文持有者; 作为 BeanFactoryPostProcessor 先于普通 bean 创建, 使 bean 初始化时即可使用
 */
@Component
public class SpringUtil implements BeanFactoryPostProcessor, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(SpringUtil.class);

    private static ApplicationContext applicationContext;

    /**
     * Stored statically so the static getBean methods can reach the context.
     */
    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringUtil.applicationContext = context;
    }

    /**
     * Does nothing. Spring only needs the interface to create this bean early.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    public static <T> T getBean(Class<T> clazz) {
        return find(() -> applicationContext.getBean(clazz));
    }

    /**
     * The unchecked cast fails only at the caller's assignment, as a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        return find(() -> (T) applicationContext.getBean(name));
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return find(() -> applicationContext.getBean(name, clazz));
    }

    /**
     * Returns null rather than throwing, both before the context is set and when no matching bean
     * exists.
     */
    private static <T> T find(Supplier<T> lookup) {
        if (null == applicationContext) {
            return null;
        }
        try {
            return lookup.get();
        } catch (BeansException e) {
            // A missing or ambiguous bean is logged at warn level only. Callers must handle the
            // null.
            log.warn("[getBean]: {}", e.getMessage());
            return null;
        }
    }
}
