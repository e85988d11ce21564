/*
 * Keeps one process-wide registry of LettuceClient objects keyed by name, reached through a lazily
 * created shared instance. Each create overload first looks the name up and returns the stored
 * client when one is present, so a name stays bound to whatever settings its first creation used.
 * Only a miss constructs a client, registers it and returns it. getLettuceClient() falls back to
 * creating the default-named client, while the named getter never creates anything.
 */
package com.melrerel.common.redis.factory;

import com.melrerel.common.redis.serializer.FastJsonRedisWithClassSerializer;
import com.melrerel.common.redis.util.LettuceClient;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.redis.serializer.RedisSerializer;

public class LettuceClientFactory {
    private static LettuceClientFactory handler = null;
    /**
     * Name-to-client registry: entries are only added on a miss, and are never replaced or
     * removed.
     */
    private Map<String, LettuceClient> clientMap = new HashMap<>();

    public static LettuceClientFactory getInstance() {
        if (null == handler) {
            handler = new LettuceClientFactory();
        }

        return handler;
    }

    /**
     * The first call creates and registers the default-named client, and later calls return that
     * same object.
     */
    public LettuceClient getLettuceClient() {
        LettuceClient client = clientMap.get(LettuceClient.DEFAULT_CLIENT_NAME);

        if (null == client) {
            client = createLettuceClient();
        }

        return client;
    }

    /**
     * Returns null when nothing has been created under this name.
     */
    public LettuceClient getLettuceClient(String name) {
        LettuceClient client = clientMap.get(name);

        return client;
    }

    /**
     * Builds a fresh snapshot from each name to its client's String.valueOf text, so callers
     * cannot change the registry through the returned map.
     */
    public Map<String, String> getClientMap() {
        Map<String, String> result = new HashMap<>();

        for (Map.Entry<String, LettuceClient> entry : clientMap.entrySet()) {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        return result;
    }

    public LettuceClient createLettuceClient() {
        return createLettuceClient(LettuceClient.DEFAULT_CLIENT_NAME);
    }

    /**
     * Repeated calls with the same name return the first client built for it.
     */
    public LettuceClient createLettuceClient(String name) {
        LettuceClient client = clientMap.get(name);

        if (null != client) {
            return client;
        }

        client = new LettuceClient(name);
        clientMap.put(name, client);

        return client;
    }

    /**
     * Defaults the serializer to a FastJsonRedisWithClassSerializer over Object.class.
     */
    public LettuceClient createLettuceClient(String name, String host, int db) {
        return createLettuceClient(name, host, db, new FastJsonRedisWithClassSerializer(Object.class));
    }

    @SuppressWarnings("rawtypes")
	public LettuceClient createLettuceClient(String name, String host, int db, RedisSerializer redisSerializer) {
        // A hit returns the existing client even when host, db or serializer differ from this
        // call's arguments.
        LettuceClient client = clientMap.get(name);

        if (null != client) {
            return client;
        }

        client = new LettuceClient(name, host, db, redisSerializer);
        clientMap.put(name, client);

        return client;
    }

    /**
     * Same lookup-first rule: an existing entry wins over the given host, db and port.
     */
    public LettuceClient createLettuceClient(String name, String host, int db, int port) {
        LettuceClient client = clientMap.get(name);

        if (null != client) {
            return client;
        }

        client = new LettuceClient(name, host, db, port);
        clientMap.put(name, client);

        return client;
    }

    /**
     * The password only takes effect if no client is registered under the name yet.
     */
    public LettuceClient createLettuceClient(String name, String host, int db, int port, String password) {
        LettuceClient client = clientMap.get(name);

        if (null != client) {
            return client;
        }

        client = new LettuceClient(name, host, db, port, password);
        clientMap.put(name, client);

        return client;
    }
}
