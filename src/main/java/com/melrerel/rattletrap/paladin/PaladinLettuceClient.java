/*
 * Builds a pooled Lettuce connection to one standalone Redis database from a PaladinRedisConfig
 * and wraps it in a RedisTemplate with string keys and Jackson JSON values, then serves value,
 * hash and delete calls through that template. The config constructor must run first: it builds
 * the connection factory, then the template, and every operation uses the template it stores.
 * shutdownLettuceClient destroys that shared factory, so calls made afterwards cannot reach Redis.
 */
package com.melrerel.rattletrap.paladin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melrerel.rattletrap.component.redis.LettuceClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.CollectionUtils;

@Data
public class PaladinLettuceClient implements LettuceClient {
    /**
     * Jackson skips the template when this object is written as JSON, so only the config is
     * rendered.
     */
    @JsonIgnore
    private RedisTemplate<String, Object> redisTemplate;
    private PaladinRedisConfig paladinRedisConfig;

    public PaladinLettuceClient(PaladinRedisConfig paladinRedisConfig) {
        this.paladinRedisConfig = paladinRedisConfig;
        LettuceConnectionFactory lettuceConnectionFactory = this.getLettuceConnectionFactory(paladinRedisConfig);

        RedisTemplate<String, Object> template = new RedisTemplate();
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(new Jackson2JsonRedisSerializer(Object.class));
        template.setValueSerializer(new Jackson2JsonRedisSerializer(Object.class));
        template.setConnectionFactory(lettuceConnectionFactory);
        // 开启事务
        template.setEnableTransactionSupport(true);
        // The template is built by hand rather than by a Spring container, so its initialization
        // callback has to be called explicitly before any operation.
        template.afterPropertiesSet();
        this.redisTemplate = template;
    }

    private LettuceConnectionFactory getLettuceConnectionFactory(PaladinRedisConfig paladinRedisConfig) {
        // The declared type is the RedisConfiguration interface, which is why the next two lines
        // cast back to RedisStandaloneConfiguration to set database and password.
        RedisConfiguration redisConfiguration = new RedisStandaloneConfiguration(paladinRedisConfig.getHost(), paladinRedisConfig.getPort());
        ((RedisStandaloneConfiguration) redisConfiguration).setDatabase(paladinRedisConfig.getDb());
        ((RedisStandaloneConfiguration) redisConfiguration).setPassword(paladinRedisConfig.getPw());

        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder()
                .commandTimeout(Duration.ofMillis(paladinRedisConfig.getTimeout().intValue()));
        builder.shutdownTimeout(Duration.ofMillis(paladinRedisConfig.getTimeout().intValue()));
        builder.poolConfig(this.getGenericObjectPoolConfig());

        LettuceClientConfiguration lettuceClientConfiguration = builder.build();
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisConfiguration, lettuceClientConfiguration);
        // As with the template, the factory is initialized explicitly here because no container
        // manages it.
        lettuceConnectionFactory.afterPropertiesSet();
        return lettuceConnectionFactory;
    }

    private GenericObjectPoolConfig getGenericObjectPoolConfig() {
        GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();
        // The pool allows at most 20 connections, all of which may stay idle, keeps at least 8
        // idle, and a borrower waits at most 20 ms for a free connection before the borrow fails.
        int max = 20;
        genericObjectPoolConfig.setMaxIdle(max);
        genericObjectPoolConfig.setMinIdle(8);
        genericObjectPoolConfig.setMaxTotal(max);
        genericObjectPoolConfig.setMaxWaitMillis(20L);
        return genericObjectPoolConfig;
    }

    public void shutdownLettuceClient() {
        // This is the factory created in the constructor; destroying it closes the pool that every
        // operation of this client shares.
        LettuceConnectionFactory factory = (LettuceConnectionFactory) Objects.requireNonNull(this.redisTemplate.getConnectionFactory());
        factory.destroy();
    }

    public Object get(String key) {
        // Values are read back through a Jackson serializer typed as Object, so JSON objects come
        // back as generic maps and lists, not as the class that was stored.
        return this.redisTemplate.boundValueOps(key).get();
    }

    @Override
    public void set(String key, Object value) {
        this.redisTemplate.boundValueOps(key).set(value);
    }

    @Override
    public void hset(String h, Object hk, Object hv) {
        this.redisTemplate.opsForHash().put(h, hk, hv);
    }

    @Override
    public void hmset(String h, Map map) {
        this.redisTemplate.opsForHash().putAll(h, map);
    }

    @Override
    public void del(String... key) {
        // A null or empty array does nothing; one key goes through the single-key delete, and
        // several keys are passed as one list in a single call.
        if (null != key && key.length > 0) {
            if (1 == key.length) {
                this.redisTemplate.delete(key[0]);
            } else {
                this.redisTemplate.delete(java.util.Arrays.asList(key));
            }
        }
    }

    @Override
    public void hdel(String h, Object hk) {
        // The hash delete takes a varargs field list, so the single field is wrapped in an array.
        this.redisTemplate.opsForHash().delete(h, new Object[]{hk});
    }

    @Override
    public Object hget(String h, Object hk) {
        return this.redisTemplate.opsForHash().get(h, hk);
    }

    @Override
    public List<Object> hGetList(String h) {
        return this.redisTemplate.opsForHash().values(h);
    }

    @Override
    public Map<Object, Object> hmget(String h) {
        return this.redisTemplate.opsForHash().entries(h);
    }

    @Override
    public String toString() {
        // Only host, port and db are printed; the password from the config is left out.
        return "{host:" + this.paladinRedisConfig.getHost() + ", port:" + this.paladinRedisConfig.getPort() + ", db:" + this.paladinRedisConfig.getDb() + "}";
    }

    public void deleteHashKeys(final Map<String, List<String>> keysToDelete) {
        // Each field deletion is queued in one pipeline and sent together, and the callback must
        // return null for a pipelined session. For example, {"a":["x","y"],"b":["z"]} sends three
        // field deletions in one round trip.
        this.redisTemplate.executePipelined(new SessionCallback<Object>() {
            @Override
            public <K, V> Object execute(RedisOperations<K, V> operations) throws DataAccessException {
                keysToDelete.forEach((hashKey, fields) -> {
                    fields.forEach((field) -> {
                        operations.opsForHash().delete((K) hashKey, new Object[]{field});
                    });
                });
                return null;
            }
        });
    }

    /**
     * This constructor leaves both template and config null, so operations and toString need an
     * instance built with the config constructor.
     */
    public PaladinLettuceClient() {
    }
}
