/*
 * Builds a RedisInfo from the spring.redis host, database, port and password properties of the
 * Spring Environment. The db defaults to 0 and the port to 6379, while host and password stay null
 * when unset. One instance is created lazily by getInstance.
 */
package com.melrerel.common.redis.util;

import com.melrerel.common.extra.spring.SpringUtil;
import com.melrerel.common.redis.bo.RedisInfo;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    private Environment environment = null;

    private static RedisUtil handler = null;

    public static RedisUtil getInstance() {
        if (null == handler) {
            handler = new RedisUtil();
        }
        return handler;
    }

    public RedisUtil() {
        // The Environment is fetched once here, so this instance keeps reading from that same
        // Environment for its whole life.
        environment = SpringUtil.getBean(Environment.class);
    }

    public RedisInfo getRedisInfo() {
        return RedisInfo
                .builder()
                .host(environment.getProperty("spring.redis.host"))
                .db(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.database", "0"))))
                .port(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.port", "6379"))))
                .password(environment.getProperty("spring.redis.password"))
                .build();
    }
}
