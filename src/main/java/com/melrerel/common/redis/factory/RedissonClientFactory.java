/*
 * Creates Redisson clients for a single Redis server and keeps them in a process-wide map keyed by
 * name, reached through a lazily created shared instance. The no-argument and name-only creators
 * pull host, database, port and password from RedisUtil's RedisInfo, then hand them to the full
 * creator. That creator builds the Redisson Config with a Jackson JSON codec, connects, and stores
 * the client, replacing any earlier one under the same name.
 */
package com.melrerel.common.redis.factory;

import com.melrerel.common.redis.bo.RedisInfo;
import com.melrerel.common.redis.constant.RedisConstant;
import com.melrerel.common.redis.util.RedisUtil;

import java.util.HashMap;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;

public class RedissonClientFactory {
    private static RedissonClientFactory handler = null;
    private Map<String, RedissonClient> clientMap = new HashMap<>();

    public static RedissonClientFactory getInstance() {
        if (null == handler) {
            handler = new RedissonClientFactory();
        }

        return handler;
    }

    public RedissonClient getRedissonClient() {
        // The first call creates the client under RedisConstant.DEFAULT_CLIENT_NAME, and later
        // calls reuse it.
        RedissonClient client = clientMap.get(RedisConstant.DEFAULT_CLIENT_NAME);
        if (null == client) {
            client = createRedissonClient();
        }
        return client;
    }

    /**
     * Returns null for a name that has never been created.
     */
    public RedissonClient getRedissonClient(String name) {
        return clientMap.get(name);
    }
    
    public RedissonClient createRedissonClient() {
        return createRedissonClient(RedisConstant.DEFAULT_CLIENT_NAME);
    }
    
    public RedissonClient createRedissonClient(String name) {
    	// Connection settings come from RedisUtil's RedisInfo rather than from the arguments.
    	RedisInfo redisInfo = RedisUtil.getInstance().getRedisInfo();
    	return createRedissonClient(name, redisInfo.getHost(), redisInfo.getDb(), redisInfo.getPort(), redisInfo.getPassword());
    }
    
    /**
     * createRedissonClient
     * @param name client name in map
     * @param host redis host
     * @param db redis db index
     * @param port redis port
     * @param password redis password
     * @return RedissonClient
     */
    public RedissonClient createRedissonClient(String name, String host, int db, int port, String password) {
    	Config config = new Config();
    	config.useSingleServer().setAddress("redis://" + host + ":" + port).setDatabase(db).setPassword(password);
    	// Values are encoded as JSON through Jackson.
    	config.setCodec(new JsonJacksonCodec());

    	RedissonClient client = Redisson.create(config);
    	// HashMap.put replaces any earlier client stored under this name.
    	clientMap.put(name, client);

        return client;
    }
}
