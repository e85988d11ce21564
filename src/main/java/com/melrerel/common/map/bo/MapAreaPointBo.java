package com.melrerel.common.map.bo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 区域顶点坐标
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MapAreaPointBo {
    /**
     * Integer coordinates. Both fields are nullable.
     */
    private Integer x;
    private Integer y;
}
