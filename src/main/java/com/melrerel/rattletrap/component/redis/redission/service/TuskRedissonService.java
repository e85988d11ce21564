package com.melrerel.rattletrap.component.redis.redission.service;

import java.util.concurrent.TimeUnit;

/**
 *
 * @描述:Redis分布式锁
 *
 **/
public interface TuskRedissonService {
    /**
     * @param key       分布式锁的key
     * @param waitTime  获取锁等待的时间
     * @param leaseTime 锁持有的时间之后自动释放锁
     * @param timeUnit  时间单位
     * @param ts        得到锁之后需要执行的业务逻辑
     * @param <T>       Supplier的返回值类型
     * @return 函数执行结果
     * @throws Throwable Supplier执行过程中抛出的异常
     */
    <T> T executeWithLockThrows(String key, int waitTime, int leaseTime, TimeUnit timeUnit,
                                TuskSupplier<T> ts) throws Throwable;
}
