package com.melrerel.common.map.dto;

import com.melrerel.common.map.bo.MapAreaLoc;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 地图区域实体dto
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class MapAreaDto {
    /**
     * 区域编码
     */
    private String areaCode;

    /**
     * 区域类型
     */
    private Integer areaType;

    /**
     * 名称
     */
    private String areaName;

    /**
     * 地图楼层
     */
    private Integer mapZ;

    /**
     * 区域顶点定位信息
     */
    private MapAreaLoc mapAreaLoc;

    /**
     * 状态
     */
    private Integer mode;
}
