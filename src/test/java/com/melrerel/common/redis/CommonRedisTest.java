package com.melrerel.common.redis;

import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.extra.spring.SpringUtil;
import com.melrerel.common.redis.factory.RedisTemplateFactory;
import com.melrerel.common.redis.util.RedissonUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.core.RedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The common parts as the program uses them, against the local Redis (database 15).
 */
class CommonRedisTest {

    /**
     * One Spring context shared by every test in the class.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startContext() {
        context = new AnnotationConfigApplicationContext();
        // Added first so these settings take precedence over any other source; database 15 keeps
        // test keys apart from the program's data.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("redis", Map.of(
                "spring.redis.host", "127.0.0.1", "spring.redis.port", "6379", "spring.redis.database", "15")));
        // Only SpringUtil is registered; the tests reach the Redis template and the Redisson
        // client through their getInstance() singletons.
        context.register(SpringUtil.class);
        context.refresh();
    }

    @AfterAll
    static void stopContext() {
        context.close();
    }

    @Test
    void templateStoresDeviceConfigAndReadsItBackWithItsClassAndFields() {
        RedisTemplate<Object, Object> template = RedisTemplateFactory.getInstance().getRedisTemplate("test");
        DeviceActivity activity = new DeviceActivity();
        activity.setUid("open");
        activity.setRequest("{\"door\":1}");
        DeviceConfig config = new DeviceConfig();
        config.setDeviceName("DOOR01");
        config.setDeviceId("7");
        config.setMapZ(1);
        config.setPortResource(16001);
        config.setDeviceActivityList(List.of(activity));

        template.opsForHash().put("rattletrap:config:device:DOOR", "DOOR01", config);
        Object stored = template.opsForHash().get("rattletrap:config:device:DOOR", "DOOR01");
        // The key is deleted before the assertions so that a failing assertion does not leave it
        // behind.
        template.delete("rattletrap:config:device:DOOR");

        // The value must come back as DeviceConfig and the list element as DeviceActivity, not as
        // maps, so the serializer has to keep class information for nested objects too.
        DeviceConfig read = assertInstanceOf(DeviceConfig.class, stored);
        assertEquals("DOOR01", read.getDeviceName());
        assertEquals(16001, read.getPortResource());
        DeviceActivity readActivity = assertInstanceOf(DeviceActivity.class, read.getDeviceActivityList().get(0));
        assertEquals("{\"door\":1}", readActivity.getRequest());
    }

    @Test
    void redissonUtilRunsWorkUnderItsLockAndReleasesIt() throws Exception {
        AtomicBoolean heldDuringWork = new AtomicBoolean();
        RedissonUtil.getInstance().runLock("test:lock", () ->
                heldDuringWork.set(RedissonUtil.getInstance().getLock("test:lock").isHeldByCurrentThread()));

        assertTrue(heldDuringWork.get());
        // After runLock returns, nobody holds the lock any more.
        assertFalse(RedissonUtil.getInstance().getLock("test:lock").isLocked());
    }

    @Test
    void redissonUtilRefusesWorkWhileAnotherThreadHoldsTheLock() throws Exception {
        RLock lock = RedissonUtil.getInstance().getLock("test:busy");
        // The lock is taken on a pool thread and awaited with get(); Redisson locks are reentrant
        // per thread, so this test thread is not the owner and cannot enter. The 10 s lease frees
        // the lock even if forceUnlock is never reached.
        CompletableFuture.runAsync(() -> lock.lock(10, TimeUnit.SECONDS)).get();
        AtomicBoolean ran = new AtomicBoolean();
        try {
            // runLock must throw without running the work while another thread holds the lock.
            assertThrows(Exception.class, () -> RedissonUtil.getInstance().runLock("test:busy", 1L, 3L, () -> ran.set(true)));
            assertFalse(ran.get());
        } finally {
            // forceUnlock because the owning pool thread cannot be asked to unlock.
            lock.forceUnlock();
        }
    }
}
