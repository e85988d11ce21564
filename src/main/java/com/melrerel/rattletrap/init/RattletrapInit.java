/*
 * Runs at application startup (order 0, outside the test profile) to initialise the service and
 * start its network servers. run first calls asyncInit, which returns at once and does its work on
 * another thread, then starts the UDP, WebSocket and HTTP servers and the WebSocket runner without
 * waiting for it. The background task blocks until the service info key exists in Redis, resets
 * init info, clears service alarms, registers the event listeners, broadcasts an INIT event to
 * them and finally syncs rattletrap info.
 */
package com.melrerel.rattletrap.init;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.Publisher;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.config.DeviceChainConfigHelper;
import com.melrerel.rattletrap.config.LiteFlowActivityConfigHelper;
import com.melrerel.rattletrap.core.tsl.TslHelper;
import com.melrerel.rattletrap.device.listener.udp.NettyUdpServer4DeviceInfo;
import com.melrerel.rattletrap.lothar.MapAreaHelper;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.protocol.http.HttpServer;
import com.melrerel.rattletrap.protocol.ws.NettyWsServer;
import com.melrerel.rattletrap.runner.ProtocolRunner;
import com.melrerel.rattletrap.runner.WebsocketRunner;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
@Profile("!test")
public class RattletrapInit implements CommandLineRunner {
    private final static Logger log = LoggerFactory.getLogger(RattletrapInit.class);
    /**
     * Defaults to 15 when rattletrap.sync-rsp-delay is not configured.
     */
    @Value("${rattletrap.sync-rsp-delay:15}")
    private Integer delay;
    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;
    @Autowired
    private NettyUdpServer4DeviceInfo nettyUdpServer4DeviceInfo;
    @Autowired
    private NettyWsServer nettyWsServer;
    @Autowired
    private PaladinHelper paladinHelper;
    @Autowired
    private ProtocolRunner protocolRunner;
    @Autowired
    private MapAreaHelper mapAreaHelper;
    @Autowired
    private LiteFlowActivityConfigHelper liteFlowActivityHelper;
    @Autowired
    private DeviceChainConfigHelper deviceChainConfigHelper;
    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;
    @Autowired
    private WebsocketRunner websocketRunner;
    @Autowired
    private HttpServer httpServer;
    @Autowired
    private TslHelper tslHelper;

    public void asyncInit() {
        //原类加载器
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            // runAsync with no executor runs the task on the common ForkJoinPool, so the wait
            // below does not hold up server startup.
            CompletableFuture.runAsync(() -> {
                try {
                    // Blocks, possibly forever, until the service info is present, so nothing
                    // below runs before it.
                    this.checkServiceInfo();

                    rattletrapInitHelper.resetInitInfo();

                    //清楚所有服务生成的异常信息
                    tuskServiceAlarmHelper.deleteAll();

                    // 监听器
                    Publisher.addListener(paladinHelper);
                    Publisher.addListener(mapAreaHelper);
                    Publisher.addListener(protocolRunner);
                    Publisher.addListener(deviceChainConfigHelper);
                    Publisher.addListener(liteFlowActivityHelper);
                    Publisher.addListener(tslHelper);
                    // Sent only after all six listeners are added, so each of them receives INIT.
                    Publisher.notifyListeners(new Event("INIT"));

                    rattletrapInitHelper.syncRattletrapInfo();
                } catch (InterruptedException | RuntimeException e1) {
                    // An interrupt during the retry sleep or any runtime failure skips the
                    // remaining steps and is only logged; nothing is retried.
                    LoggerUtil.logError("updateInitInfo2Lothar", e1);
                } finally {
                    Thread.currentThread().setContextClassLoader(originalClassLoader);
                }
            });
        } catch (Exception e) {
            // Catches failures in setting the class loader or submitting the task, not failures
            // inside it.
            LoggerUtil.logError("asyncInit", e);
        }
    }

    @Override
    public void run(String... args) {
        try {
            asyncInit();
            // The servers start in sequence inside one try, so if one start throws, those after it
            // are not started and the error is only logged.
            nettyUdpServer4DeviceInfo.start();
            nettyWsServer.start();
            // The handler is set before start so it is already in place when the runner begins.
            websocketRunner.setUncaughtExceptionHandler((t, e) -> {
                LoggerUtil.logError("Uncaught exception in thread: " + t.getName(), e);
            });
            websocketRunner.start();
            httpServer.start();
        } catch (Exception e) {
            LoggerUtil.logError("run", e);
        }
    }

    private boolean checkServiceInfo() throws InterruptedException {
        // Polls every five seconds, raising alarm LS0001 and logging each time the key is missing;
        // a Redis error is logged and retried the same way. The loop ends only by finding the
        // value, so it never returns false, or by an interrupt during the sleep.
        while (true) {
            try {
                Object serviceInfo = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
                if (null != serviceInfo) {
                    break;
                } else {
                    tuskServiceAlarmHelper.putTuskServiceAlarm(null,null,PlatformAlarmEnum.LS0001.getCode());
                    log.error("serviceInfo is not existBlockTask, retry.....");
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            Thread.sleep(5000);
        }
        return true;
    }
}
