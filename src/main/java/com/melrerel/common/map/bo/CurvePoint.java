package com.melrerel.common.map.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 曲线边控制点
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CurvePoint {
    /**
     * Integer coordinates. Both fields are nullable.
     */
    private Integer x;
    private Integer y;
}
