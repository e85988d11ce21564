/*
 * Around-advice that runs every method carrying TuskRedissonLock under a distributed lock. It
 * reads the annotation from the intercepted method and evaluates key1 to key3 against the call's
 * arguments with SpElUtil. It joins the non-empty results onto the prefix with colons. It then
 * hands the original invocation to TuskRedissonService, which acquires the lock, proceeds and
 * releases it.
 */
package com.melrerel.rattletrap.component.redis.redission;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpElUtil;
import com.melrerel.rattletrap.component.redis.redission.service.TuskRedissonService;

import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * @描述:Redis分布式锁注解处理逻辑切面类
 */
@Aspect
@Component
public class TuskRedissonLockAspect {

    @Resource
    private TuskRedissonService tuskRedissonService;

    @Around("@annotation(com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();

        TuskRedissonLock redissonLock = method.getAnnotation(TuskRedissonLock.class);

        // With prefixKey "order", key1 resolving to "42", key2 empty and key3 "A", the final key
        // is "order:42:A". With no prefix and only key1 set to "42", it is ":42".
        String prefixKey = StringUtil.isEmpty(redissonLock.prefixKey()) ? "" : redissonLock.prefixKey();
        StringBuilder keyBuilder = new StringBuilder(prefixKey);

        String key1 = SpElUtil.parse(method, joinPoint.getArgs(), redissonLock.key1(),1);
        String key2 = SpElUtil.parse(method, joinPoint.getArgs(), redissonLock.key2(), 2);
        String key3 = SpElUtil.parse(method, joinPoint.getArgs(), redissonLock.key3(), 3);

        if (StringUtil.isNotEmpty(key1)) {
            keyBuilder.append(":").append(key1);
        }
        if (StringUtil.isNotEmpty(key2)) {
            keyBuilder.append(":").append(key2);
        }
        if (StringUtil.isNotEmpty(key3)) {
            keyBuilder.append(":").append(key3);
        }

        // The joinPoint::proceed reference fits TuskSupplier because both may throw Throwable, so
        // whatever the intercepted method returns or throws passes through unchanged. The wait and
        // lease times are taken in the annotation's time unit.
        return tuskRedissonService.executeWithLockThrows(keyBuilder.toString(), redissonLock.waitTime(),
                redissonLock.leaseTime(), redissonLock.timeUnit(), joinPoint::proceed);
    }

}
