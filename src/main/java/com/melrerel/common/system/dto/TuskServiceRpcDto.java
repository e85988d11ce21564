package com.melrerel.common.system.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melrerel.common.map.dto.TkMapVo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * tusk服务注册信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TuskServiceRpcDto {
    /**
     * 服务id
     */
    private Integer id;

    /**
     * 服务名称
     */
    private String name;

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 服务ip
     */
    private String ip;

    /**
     * 服务端口
     */
    private Integer port;

    /**
     * redis库
     */
    private Integer redisDb;

    /**
     * 访问token
     */
    private String token;

    /**
     * 关联地图
     */
    private List<TkMapVo> maps;
}
