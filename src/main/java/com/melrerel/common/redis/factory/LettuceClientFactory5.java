/*
 * Keeps a process-wide, name-keyed map of LettuceClient5 objects behind a lazily created shared
 * instance. Every create overload builds a new LettuceClient5 from its arguments before touching
 * the map, then stores it under the name. A later create for the same name therefore replaces the
 * earlier entry instead of reusing it. getLettuceClient() creates the default entry on first use,
 * keyed by LettuceClient.DEFAULT_CLIENT_NAME, and the named getter only reads.
 */
package com.melrerel.common.redis.factory;

import com.melrerel.common.redis.serializer.FastJsonRedisWithClassSerializer;
import com.melrerel.common.redis.util.LettuceClient;
import com.melrerel.common.redis.util.LettuceClient5;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.redis.serializer.RedisSerializer;

@SuppressWarnings("deprecation")
public class LettuceClientFactory5 {
    private static LettuceClientFactory5 handler  = null;
    private Map<String, LettuceClient5> clientMap = new HashMap<>();

    public static LettuceClientFactory5 getInstance() {
        if (null == handler) {
            handler = new LettuceClientFactory5();
        }

        return handler;
    }

    /**
     * The no-argument create below stores its client under this same key, so later calls find it
     * here.
     */
    public LettuceClient5 getLettuceClient() {
        LettuceClient5 client = clientMap.get(LettuceClient.DEFAULT_CLIENT_NAME);

        if (null == client) {
            client = createLettuceClient();
        }

        return client;
    }

    /**
     * Null when no client has been stored under the name.
     */
    public LettuceClient5 getLettuceClient(String name) {
        return clientMap.get(name);
    }

    public LettuceClient5 createLettuceClient() {
        // The client is constructed even if one already exists under the default key.
        LettuceClient5 client = new LettuceClient5();

        destroyClient(LettuceClient.DEFAULT_CLIENT_NAME);
        // HashMap.put overwrites any client already held under the default key.
        clientMap.put(LettuceClient.DEFAULT_CLIENT_NAME, client);

        return client;
    }

    public LettuceClient5 createLettuceClient(String name) {
        LettuceClient5 client = new LettuceClient5(name);

        destroyClient(name);
        // Overwrites any earlier client for this name, so the map always holds the most recently
        // created one.
        clientMap.put(name, client);

        return client;
    }

    /**
     * Defaults the serializer to FastJsonRedisWithClassSerializer over Object.class, as the other
     * factory does.
     */
    public LettuceClient5 createLettuceClient(String name, String host, int db) {
        return createLettuceClient(name, host, db, new FastJsonRedisWithClassSerializer(Object.class));
    }

    @SuppressWarnings("rawtypes")
	public LettuceClient5 createLettuceClient(String name, String host, int db, RedisSerializer redisSerializer) {
        LettuceClient5 client = new LettuceClient5(name, host, db, redisSerializer);

        destroyClient(name);
        clientMap.put(name, client);

        return client;
    }

    public LettuceClient5 createLettuceClient(String name, String host, int db, int port) {
        LettuceClient5 client = new LettuceClient5(name, host, db, port);

        destroyClient(name);
        clientMap.put(name, client);

        return client;
    }

    public LettuceClient5 createLettuceClient(String name, String host, int db, int port, String password) {
        LettuceClient5 client = new LettuceClient5(name, host, db, port, password);

        destroyClient(name);
        clientMap.put(name, client);

        return client;
    }

    public void destroyClient(String name) {
        LettuceClient5 client = clientMap.get(name);

        if (null == client) {
            return;
        }

        client = null;
    }
}
