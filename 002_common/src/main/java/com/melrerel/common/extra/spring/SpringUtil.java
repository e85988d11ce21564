package com.melrerel.common.extra.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文持有者
 * 同时作为 BeanFactoryPostProcessor, 在普通 bean 创建前注入上下文, 使 bean 初始化时即可使用
 */
@Component
public class SpringUtil implements BeanFactoryPostProcessor, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(SpringUtil.class);

    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringUtil.applicationContext = context;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    public static <T> T getBean(Class<T> clazz) {
        if (null == applicationContext) {
            log.warn("[getBean]: applicationContext is null, class={}", clazz);
            return null;
        }
        try {
            return applicationContext.getBean(clazz);
        } catch (BeansException e) {
            log.warn("[getBean]: class={} {}", clazz, e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        if (null == applicationContext) {
            log.warn("[getBean]: applicationContext is null, name={}", name);
            return null;
        }
        try {
            return (T) applicationContext.getBean(name);
        } catch (BeansException e) {
            log.warn("[getBean]: name={} {}", name, e.getMessage());
            return null;
        }
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        if (null == applicationContext) {
            log.warn("[getBean]: applicationContext is null, name={} class={}", name, clazz);
            return null;
        }
        try {
            return applicationContext.getBean(name, clazz);
        } catch (BeansException e) {
            log.warn("[getBean]: name={} class={} {}", name, clazz, e.getMessage());
            return null;
        }
    }
}
