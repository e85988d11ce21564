/*
 * Runs submitted tasks on a lazily created singleton pool with threads named state-report-N, 8
 * core and 16 maximum threads and a 1000-slot queue, with no queue size reading.
 */
package com.melrerel.rattletrap.threadpool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 设备分状态上报线程池
 *
 */
public class ThreadPool4StateReport {
    private static ExecutorService threadPool;

    private ThreadPool4StateReport() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("state-report-%d").build();
        // Keep-alive 0 means threads started beyond the 8 core ones end as soon as they find the
        // queue empty.
        threadPool = new ThreadPoolExecutor(8, 16, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1000), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    private static class SingletonHolder {
        private static final ThreadPool4StateReport MY_THREAD_POOL = new ThreadPool4StateReport();
    }

    public static ThreadPool4StateReport getInstance() {
        return SingletonHolder.MY_THREAD_POOL;
    }

    public void add(Runnable task) {
        // When all 16 threads are busy and the queue is full, execute throws and the task never
        // runs.
        threadPool.execute(task);
    }
}
