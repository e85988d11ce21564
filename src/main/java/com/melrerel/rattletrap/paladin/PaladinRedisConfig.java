package com.melrerel.rattletrap.paladin;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from paladin.redis.*. The port defaults to 6379 and the timeout to 5000 ms.
 */
@Data
@Component
@ConfigurationProperties(prefix = "paladin.redis")
public class PaladinRedisConfig {

    private String host;

    private Integer port = 6379;

    private Integer db;

    private String pw;

    private Long timeout = 5000L;
}
