/*
 * Pairs a message sent elsewhere with its reply by message id. createFuture must register the id
 * before update is called, otherwise update finds no entry, drops the result and returns false.
 * await blocks for up to 200 ms and always removes the entry afterwards. A missing future or a
 * timeout is logged and yields null.
 */
package com.melrerel.rattletrap.core;

import com.melrerel.common.core.lang.Assert;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureHelper {

    private static final Logger log = LoggerFactory.getLogger(FutureHelper.class);

    /**
     * A static map shared by every caller, so each id has at most one pending future.
     */
    private static Map<String, CompletableFuture<Object>> futureMap = new ConcurrentHashMap<>(10);

    /**
     * Milliseconds, as used by await.
     */
    private static final long TIME_OUT = 200;


    public static boolean update(String msgId, Object result) {
        CompletableFuture<Object> future = futureMap.get(msgId);
        if (future != null) {
            future.complete(result);
            return true;
        }
        return false;
    }

    public static Object await(String msgId) throws Exception {
        Object o = null;
        try {
            CompletableFuture<Object> future = futureMap.get(msgId);

            Assert.notNull(future, "future is null, msgId={}", msgId);
            o = future.get(TIME_OUT, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            log.error("future get error", e);
        } finally {
            futureMap.remove(msgId);
        }
        return o;

    }

    public static void createFuture(String msgId) throws Exception {
        CompletableFuture<Object> future = new CompletableFuture<>();
        futureMap.put(msgId, future);

    }


}
