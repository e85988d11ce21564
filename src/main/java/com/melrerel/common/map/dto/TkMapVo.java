package com.melrerel.common.map.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 地图楼层与地图名称关联对象
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TkMapVo {
    /**
     * 地图id
     */
    private Integer id;

    /**
     * 地图名称
     */
    private String mapName;

    /**
     * 地图楼层
     */
    private Integer z;

    /**
     * 地图楼号
     */
    private Integer floor;
}
