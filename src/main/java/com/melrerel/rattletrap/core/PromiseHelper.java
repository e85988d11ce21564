/*
 * Pairs commands sent to devices with their replies through two shared static maps. The first maps
 * a device name to its Netty channel context and is kept current by updateChannel and
 * removeChannel. The second maps a promise key to a pending promise. sendSync and sendSyncUdp
 * register a promise under the key, write the command, then block until another thread passes a
 * reply for that key to updatePromise or the timeout runs out, while sendAsync only writes.
 */
package com.melrerel.rattletrap.core;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.LogUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.concurrent.DefaultPromise;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromiseHelper {

    private static final Logger log = LoggerFactory.getLogger(PromiseHelper.class);

    public static final String REQUEST = "req";

    public static final String DEVICE_INFO = "device_info";

    public static final String RESPONSE = "rsp";

    public static final String ERROR = "error";

    public static final String VALUE = "value";

    public static final String COLON_SEPARATOR = ":";

    /**
     * Default reply wait in seconds, used whenever a caller passes a null timeout.
     */
    private static final long TIME_OUT = 2L;

    public static final String TIME_COST = "timeCost";

    /**
     * key : promiseKey
     */
    private static final Map<String, DefaultPromise<Object>> PROMISE_KEY_AND_PROMISE_MAP = new ConcurrentHashMap<>();

    /**
     * key : deviceName
     * value : 设备端的ChannelHandlerContext
     */
    public static final Map<String, ChannelHandlerContext> DEVICE_NAME_AND_CHANNEL_MAP =
        new ConcurrentHashMap<>();

    /**
     * Writes only when the key is absent or mapped to a different context, so a reconnect swaps
     * the channel while repeated calls with the same context neither write nor log.
     */
    public static void updateChannel(String key, ChannelHandlerContext ctx) {
        if (!DEVICE_NAME_AND_CHANNEL_MAP.containsKey(key) || !ctx.equals(DEVICE_NAME_AND_CHANNEL_MAP.get(key))) {
            DEVICE_NAME_AND_CHANNEL_MAP.put(key, ctx);
            log.debug("[CHANNEL][UPDATE]: key={}", key);
        }
    }

    public static void removeChannel(String key) {
        if (DEVICE_NAME_AND_CHANNEL_MAP.containsKey(key)) {
            DEVICE_NAME_AND_CHANNEL_MAP.remove(key);
            log.debug("[CHANNEL][REMOVE]: key={}", key);
        }
    }

    /**
     * The checked exception lets the send methods fall into their catch blocks and log when a
     * device has no registered channel.
     */
    public static ChannelHandlerContext getChannel(String key) throws Exception {
        if (null == DEVICE_NAME_AND_CHANNEL_MAP.get(key)) {
            String msg = String.format("[CHANNEL][NOT_FOUND]: key=%s", key);
            throw new Exception(msg);
        }
        return DEVICE_NAME_AND_CHANNEL_MAP.get(key);
    }

    public static DefaultPromise<Object> createPromise(Channel channel, String key,
        long timeoutSeconds) {
        return getOnePromise(channel, key, timeoutSeconds);
    }

    public static DefaultPromise<Object> createPromise(Channel channel, String key) {
        return getOnePromise(channel, key, TIME_OUT);
    }

    /**
     * The promise runs its listeners on the channel's event loop, and putting it under key
     * replaces any promise already pending under the same key.
     */
    private static DefaultPromise<Object> getOnePromise(Channel channel, String key, long timeOut) {
        DefaultPromise<Object> promise = new DefaultPromise<>(channel.eventLoop());
        PROMISE_KEY_AND_PROMISE_MAP.put(key, promise);
        return promise;
    }

    /**
     * Returns after at most timeOut seconds without throwing when the wait expires; getNow gives
     * the reply on success and null when the promise is still pending or failed, so callers check
     * isSuccess.
     */
    private static Object awaitPromise(DefaultPromise<Object> promise, long timeOut) throws InterruptedException {
        promise.await(timeOut, TimeUnit.SECONDS);
        return promise.getNow();
    }

    /**
     * Removing before completing means only the first reply for a key completes its promise, and
     * later or unmatched replies are dropped.
     */
    public static void updatePromise(String key, Object response) {
        DefaultPromise<Object> promise = PROMISE_KEY_AND_PROMISE_MAP.remove(key);
        if (promise != null) {
            promise.setSuccess(response);
        }
    }

    /**
     * Returns the reply, or null on a missing channel, a timeout, a failure or any other
     * exception, each of which is logged rather than thrown; a null timeOut waits 2 seconds, while
     * a timeOut of 5 waits 5.
     */
    public static Object sendSync(String deviceName, String promiseKey, Object cmd,
        Long timeOut) {
        Object res = null;
        try {
            ChannelHandlerContext ctx = PromiseHelper.getChannel(deviceName);
            DefaultPromise<Object> promise;
            if (null == timeOut) {
                promise = PromiseHelper.createPromise(ctx.channel(), promiseKey);
            } else {
                promise = PromiseHelper.createPromise(ctx.channel(), promiseKey, timeOut);
            }
            // The promise is registered before the write so that a reply handled on the event loop
            // right after the write already finds it.
            ctx.channel().writeAndFlush(cmd);
            LogUtil.debug(deviceName, "[REQUEST]: deviceName={} promiseKey={}, cmd={}",
                deviceName, promiseKey, cmd);
            res = PromiseHelper.awaitPromise(promise, null == timeOut ? TIME_OUT : timeOut);
            if (!promise.isSuccess()) {
                throw new Exception(promise.cause().getMessage());
            }
        } catch (Exception e) {
            String msg = String.format("[REQUEST]: deviceName=%s key=%s, cmd=%s",
                deviceName, promiseKey, cmd);
            LoggerUtil.logError(msg, e);
        }
        return res;
    }

    /**
     * Registers no promise, so promiseKey only appears in the log lines.
     */
    public static void sendAsync(String deviceName, String promiseKey, Object cmd) {
        try {
            ChannelHandlerContext ctx = PromiseHelper.getChannel(deviceName);
            ctx.channel().writeAndFlush(cmd);
            LogUtil.debug(deviceName, "[REQUEST]: deviceName={} promiseKey={}, cmd={}", deviceName, promiseKey, cmd);
        } catch (Exception e) {
            String msg =
                String.format("[REQUEST]: deviceName=%s promiseKey=%s, cmd=%s", deviceName, promiseKey, cmd);
            LoggerUtil.logError(msg, e);
        }
    }

    /**
     * Same flow as sendSync over a datagram channel supplied by the caller; the bytes are copied
     * into a new buffer and addressed to socketAddress rather than looked up by device name.
     */
    @Nullable
    public static Object sendSyncUdp(String promiseKey, byte[] cmd,
        Long timeOut, Channel channel, InetSocketAddress socketAddress) {
        Object res = null;
        try {
            DefaultPromise<Object> promise;
            if (null == timeOut) {
                promise = PromiseHelper.createPromise(channel, promiseKey);
            } else {
                promise = PromiseHelper.createPromise(channel, promiseKey, timeOut);
            }
            channel
                .writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(cmd), socketAddress));
            log.debug("[REQUEST]: promiseKey={} cmd={}", promiseKey, cmd);
            res = PromiseHelper.awaitPromise(promise, null == timeOut ? TIME_OUT : timeOut);
            if (!promise.isSuccess()) {
                throw new Exception(promise.cause().getMessage());
            }
        } catch (Exception e) {
            String msg =
                String.format("[REQUEST]: promiseKey=%s, cmd=%s", promiseKey, Arrays.toString(cmd));
            LoggerUtil.logError(msg, e);
        }
        return res;
    }
}
