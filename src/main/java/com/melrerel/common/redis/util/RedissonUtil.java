/*
 * Distributed lock and bucket helper around one RedissonClient, created from RedissonClientFactory
 * when the singleton is built. runLock takes a single lock, or a Redisson multi-lock over several
 * keys, with tryLock in seconds. It runs the callback only after the lock is acquired and unlocks
 * in finally. Failure to acquire the lock or a failing callback is rethrown wrapped in a new
 * Exception naming the keys and thread. The default overloads wait 2 seconds and lease for 3
 * seconds.
 */
package com.melrerel.common.redis.util;

import com.melrerel.common.core.function.RunFunction;
import com.melrerel.common.redis.factory.RedissonClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName RedissonUtil 分布式锁工具
 */
public class RedissonUtil {
    private static final Logger log = LoggerFactory.getLogger(RedissonUtil.class);

    /**
     * Field initializer, so the client is created when the singleton is constructed and reused by
     * every call.
     */
    private final RedissonClient redissonClient = RedissonClientFactory.getInstance().createRedissonClient();

    private static volatile RedissonUtil instance = null;

    /**
     * 单例构造方法
     *
     * @return RedissonUtil
     */
    public static RedissonUtil getInstance() {
        // Double-checked locking on a volatile field, so concurrent first calls still construct
        // exactly one instance and one client.
        if (instance == null) {
            synchronized (RedissonUtil.class) {
                if (instance == null) {
                    instance = new RedissonUtil();
                }
            }
        }
        return instance;
    }

    private RedissonUtil() {
    }

    /**
     * 获取锁
     *
     * @param key
     */
    public RLock getLock(String key) {
        return redissonClient.getLock(key);
    }

    /**
     * 获取联锁RedissonMultiLock
     *
     * @param locks
     * @return RLock
     */
    public RLock getMultiLock(List<RLock> locks) {
        // Redisson treats the array as one lock that is acquired on all keys or on none.
        RLock[] array = locks.toArray(new RLock[locks.size()]);
        return redissonClient.getMultiLock(array);
    }

    /**
     * get方法
     *
     * @param key
     */
    public Object get(String key) {
        return redissonClient.getBucket(key).get();
    }

    /**
     * set方法
     *
     * @param key
     * @param object
     */
    public void set(String key, Object object) {
        redissonClient.getBucket(key).set(object);
    }

    /**
     * 锁处理核心
     *
     * @param key
     * @throws Exception
     */
    public void runLock(String key, RunFunction function) throws Exception {
        // Uses a 2-second wait and a 3-second lease, so a callback running longer than 3 seconds
        // can lose the lock before it finishes.
        runLock(key, 2L, 3L, function);
    }

    /**
     * 锁处理核心
     *
     * @param key
     * @param waitTime
     * @param leaseTime
     * @param function
     * @throws Exception
     */
    public void runLock(String key, long waitTime, long leaseTime, RunFunction function) throws Exception {
        RLock rLock = null;
        try {
            rLock = getLock(key);
            // waitTime：尝试加锁，最多等待waitTime时间，leaseTime_自动解锁时间，保证leaseTime>业务执行时间
            if (!rLock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS)) {
                // This is thrown inside the try, so the catch below wraps it again and the caller
                // sees it as the cause.
                throw new Exception("[TRY_LOCK][ERROR]: key=" + key);
            }
            log.info("[TRY_LOCK][SUCCESS], KEY:{} THREAD:{}", key, Thread.currentThread().getId());
            function.run();
        } catch (Exception e) {
            log.info("[TRY_LOCK][ERROR], KEY:{} THREAD:{}", key, Thread.currentThread().getId());
            throw new Exception("[TRY_LOCK][ERROR], KEY:" + key + " THREAD:" + Thread.currentThread().getId(), e);
        } finally {
            // The lease may have expired during function.run, and the lock may have been taken by
            // another holder. Checking isHeldByCurrentThread avoids Redisson's
            // IllegalMonitorStateException from unlocking a lock this thread does not own.
            if (null != rLock && rLock.isLocked() && rLock.isHeldByCurrentThread()) {
                log.info("[TRY_LOCK][UNLOCK], KEY:{} THREAD:{}", key, Thread.currentThread().getId());
                rLock.unlock();
            }
        }
    }

    /**
     * 联锁处理核心
     *
     * @param keys
     * @param function
     * @throws Exception
     */
    public void runLock(List<String> keys, RunFunction function) throws Exception {
        // Same 2-second wait and 3-second lease defaults as the single-key overload.
        runLock(keys, 2L, 3L, function);
    }

    /**
     * 联锁处理核心
     *
     * @param keys
     * @param waitTime
     * @param leaseTime
     * @param function
     * @throws Exception
     */
    public void runLock(List<String> keys, long waitTime, long leaseTime, RunFunction function) throws Exception {
        List<RLock> rLockList = new ArrayList<>();
        for (String key : keys) {
            RLock lock = getLock(key);
            rLockList.add(lock);
        }
        // The constructor is private and only getInstance creates instances, so this uses the same
        // RedissonClient as this object.
        RLock multiLock = RedissonUtil.getInstance().getMultiLock(rLockList);
        // Records whether tryLock succeeded, so finally unlocks only after a successful
        // acquisition.
        boolean locked = false;
        try {
            // waitTime：尝试加锁，最多等待waitTime时间，leaseTime_自动解锁时间，保证leaseTime>业务执行时间
            if (!multiLock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS)) {
                // Caught by the catch below and wrapped again, so the caller receives it as the
                // cause of the outer exception.
                throw new Exception("[TRY_LOCK][ERROR]: KEYS:=" + keys + " multiLock=" + multiLock);
            }
            locked = true;
            log.info("[TRY_LOCK][SUCCESS], KEYS:{} multiLock:{} THREAD:{}", keys, multiLock, Thread.currentThread().getId());
            function.run();
        } catch (Exception e) {
            log.info("[TRY_LOCK][ERROR], KEYS:{} multiLock:{} THREAD:{}", keys, multiLock, Thread.currentThread().getId());
            throw new Exception("[TRY_LOCK][ERROR], KEYS:" + keys + " multiLock:" + multiLock + " THREAD:" + Thread.currentThread().getId(), e);
        } finally {
            if (null != multiLock && locked) {
                log.info("[TRY_LOCK][UNLOCK], KEYS:{} multiLock:{} THREAD:{}", keys, multiLock, Thread.currentThread().getId());
                multiLock.unlock();
            }
        }
    }
}
