/*
 * Runtime-retained method annotation that marks a method to run under a Redisson lock. Its key is
 * the prefix plus up to three evaluated key expressions. By default the caller waits one second to
 * acquire the lock and it is released automatically after two.
 */
package com.melrerel.rattletrap.component.redis.redission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * @描述: Redis分布式锁注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TuskRedissonLock {
    /**
     * Redis分布式锁key前缀
     */
    String prefixKey() default "";

    /**
     * This expression is evaluated together with the intercepted method's arguments; an empty
     * result adds nothing to the key.
     */
    String key1() default "";

    String key2() default "";

    String key3() default "";

    /**
     * 持有锁leaseTime后自动释放
     */
    int leaseTime() default 2;

    /**
     * 等待waitTime如果还是不能获得锁，则抛出异常
     */
    int waitTime() default 1;

    /**
     * 时间单位
     *
     * @return 默认为秒
     */
    TimeUnit timeUnit() default TimeUnit.SECONDS;
}
