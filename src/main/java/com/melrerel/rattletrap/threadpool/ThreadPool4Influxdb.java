/*
 * Same pool shape as the device status pool, with threads named influxdb-N but a 500-slot queue,
 * so tasks are rejected sooner under load.
 */
package com.melrerel.rattletrap.threadpool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * InfluxDB 线程池
 *
 */
public class ThreadPool4Influxdb {
    private static ExecutorService threadPool;

    private ThreadPool4Influxdb() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("influxdb-%d").build();
        threadPool = new ThreadPoolExecutor(8, 16, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(500), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    private static class SingletonHolder {
        /**
         * The JVM initializes this holder on the first getInstance call, so the constructor runs
         * once and the static threadPool field is assigned once, without explicit locking.
         */
        private static final ThreadPool4Influxdb MY_THREAD_POOL = new ThreadPool4Influxdb();
    }

    public static ThreadPool4Influxdb getInstance() {
        return SingletonHolder.MY_THREAD_POOL;
    }

    public void add(Runnable task) {
        threadPool.execute(task);
    }

    /**
     * InfluxDB 队列大小
     * @return 队列中等待的任务数
     */
    public int getQueueSize() {
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) threadPool;
        // Counts waiting tasks only; with 8 busy threads and 3 queued tasks this returns 3.
        return threadPoolExecutor.getQueue().size();
    }
}
