/*
 * Exposes a GET endpoint at /rattletrap/thread/pool/deviceStatus/size that returns the number of
 * tasks waiting in the device status pool, wrapped in HttpResult.success. The bean is not
 * registered while the test profile is active.
 */
package com.melrerel.rattletrap.threadpool;

import com.melrerel.common.core.http.HttpResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 线程池监控接口
 *
 */
@RestController
@RequestMapping("/rattletrap/thread/pool")
@Profile("!test")
public class ThreadPoolController {
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolController.class);

    @GetMapping("/deviceStatus/size")
    public HttpResult getClientState() {
        return HttpResult.success(ThreadPool4DeviceStatus.getInstance().getQueueSize());
    }
}
