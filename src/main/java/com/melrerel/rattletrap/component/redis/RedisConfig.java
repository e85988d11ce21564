package com.melrerel.rattletrap.component.redis;

import com.melrerel.common.redis.constant.RedisConstant;
import com.melrerel.common.redis.factory.RedisTemplateFactory;
import com.melrerel.common.redis.factory.RedissonClientFactory;

import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

@Configuration
public class RedisConfig {

    /**
     * The raw cast drops the factory's generics. The String/Object typing is not checked at
     * runtime.
     */
    @Bean
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RedisTemplate<String, Object> redisTemplate() {
        return (RedisTemplate) RedisTemplateFactory.getInstance().getRedisTemplate(RedisConstant.DEFAULT_CLIENT_NAME);
    }

    /**
     * shutdown releases Redisson's threads and connections when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient() {
        return RedissonClientFactory.getInstance().getRedissonClient();
    }
}
