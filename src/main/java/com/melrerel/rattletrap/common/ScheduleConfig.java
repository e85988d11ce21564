/*
 * Provides the application's TaskScheduler bean, a thread pool sized from the processor count,
 * which is read once when the class loads.
 */
package com.melrerel.rattletrap.common;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableAsync
public class ScheduleConfig{

    private static final int CPU_NUMS = Runtime.getRuntime().availableProcessors();

    /**
     * Two threads per processor plus one; for example, 4 processors give 4 * 2 + 1 = 9 threads.
     */
    private static final int CORE_POOL_SIZE = CPU_NUMS * 2 + 1;

    @Bean
    public TaskScheduler taskScheduler() {
        final ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(CORE_POOL_SIZE);
        return threadPoolTaskScheduler;
    }
}
