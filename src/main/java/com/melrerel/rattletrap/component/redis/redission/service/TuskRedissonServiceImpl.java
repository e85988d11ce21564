/*
 * Runs a supplier while holding a Redisson lock named by the key. It fails with an Exception,
 * without running the supplier, when the lock object cannot be obtained or tryLock does not
 * succeed within waitTime. After the supplier finishes, normally or by throwing, the lock is
 * released, but only when the current thread still holds it.
 */
package com.melrerel.rattletrap.component.redis.redission.service;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * @描述:Redis分布式锁实现类
 *
 */
@Service
public class TuskRedissonServiceImpl implements TuskRedissonService {

    private static final Logger log = LoggerFactory.getLogger(TuskRedissonServiceImpl.class);

    @Autowired
    private RedissonClient redissonClient;

    @Override
    public <T> T executeWithLockThrows(String key, int waitTime, int leaseTime, TimeUnit timeUnit, TuskSupplier<T> ts) throws Throwable {
        RLock lock = null;

        // An exception from getLock is only logged; the lock then stays null and is reported by
        // the throw below.
        try {
            lock = redissonClient.getLock(key);
        } catch (Exception e) {
            LoggerUtil.logError("getLock", e);
        }
        if (lock == null) {
            throw new Exception("[TRY_LOCK][ERROR]: key=" + key + " lock is null");
        }
        // Blocks for up to waitTime. leaseTime makes Redisson free the lock on its own after that
        // period, even if the supplier is still running.
        boolean isLock = lock.tryLock(waitTime, leaseTime, timeUnit);
        if (!isLock) {
            throw new Exception("[TRY_LOCK][ERROR]: key=" + key + " leaseTime=" + leaseTime + " waitTime=" + waitTime + " timeUnit=" + timeUnit);
        }
        log.debug("[TRY_LOCK][SUCCESS]: key={}", key);

        try {
            return ts.get();
        } finally {
            // If the lease expired during a long supplier, the lock may no longer belong to this
            // thread, and Redisson's unlock would then throw; this check skips the unlock in that
            // case.
            if (lock.isLocked() && lock.isHeldByCurrentThread()) {
                lock.unlock();
                log.debug("[UN_LOCK][SUCCESS]: key={}", key);
            }
        }
    }
}
