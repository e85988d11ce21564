package com.melrerel.common.task.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melrerel.common.redis.bo.RedisInfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lothar 信息实体类
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LotharInfoDto {

    /**
     * lothar host
     */
    private String host;

    /**
     * redisInfo
     */
    private RedisInfo redisInfo;

}
