/*
 * Runs submitted Runnable tasks on one lazily created, process-wide pool with threads named
 * device-status-0, device-status-1 and so on, and reports how many tasks are waiting. getInstance
 * triggers creation, and add and getQueueSize then use that same executor.
 */
package com.melrerel.rattletrap.threadpool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 设备状态上报线程池
 *
 */
public class ThreadPool4DeviceStatus {
    private static ExecutorService threadPool;

    private ThreadPool4DeviceStatus() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("device-status-%d").build();
        // Eight core threads take tasks first; threads beyond 8, up to 16, start only once the
        // 1000-slot queue is full, after which AbortPolicy makes add throw
        // RejectedExecutionException.
        threadPool = new ThreadPoolExecutor(8, 16, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1000), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    private static class SingletonHolder {
        private static final ThreadPool4DeviceStatus MY_THREAD_POOL = new ThreadPool4DeviceStatus();
    }

    public static ThreadPool4DeviceStatus getInstance() {
        return SingletonHolder.MY_THREAD_POOL;
    }

    public void add(Runnable task) {
        threadPool.execute(task);
    }

    /**
     * 设备状态队列大小
     * @return 队列中等待的任务数
     */
    public int getQueueSize() {
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) threadPool;
        return threadPoolExecutor.getQueue().size();
    }
}
