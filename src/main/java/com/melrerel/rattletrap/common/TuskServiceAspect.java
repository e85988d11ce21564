/*
 * Wraps every method annotated with TuskServiceInfo. It first reads the service-info key through
 * RattletrapLettuceClient; if nothing is stored there, it logs an error and returns null without
 * running the method. Otherwise the method runs, and its result or exception passes through
 * unchanged.
 */
package com.melrerel.rattletrap.common;

import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class TuskServiceAspect {

    private static final Logger log = LoggerFactory.getLogger(TuskServiceAspect.class);

    @Around(value = "@annotation(com.melrerel.rattletrap.common.TuskServiceInfo)")
    public Object aroundAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        // 从缓存中获取serviceInfo
        Object obj = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == obj) {
            // 如果缓存中不存在serviceInfo，则不执行方法，直接返回null
            log.error("serviceInfo is not existBlockTask, retry.....");
            return null;
        }
        // 执行原本的方法逻辑
        return joinPoint.proceed();
    }
}
