package com.melrerel.common.redis.bo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * redis 连接信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RedisInfo {
    /**
     * Plain holder. port and db are boxed and may be null.
     */
    private String host;
    private Integer port;
    private Integer db;
    private String password;
}
