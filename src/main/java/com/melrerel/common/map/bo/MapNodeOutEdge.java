/*
 * Describes one outgoing edge as a mutable Lombok bean with nullable boxed settings and a list of
 * curve points; its all-args constructor follows field declaration order.
 */
package com.melrerel.common.map.bo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MapNodeOutEdge {
    private Integer nid;
    private Integer maxV;
    private Integer laserD;
    private Integer laserA;
    private Integer laserLD;
    private Integer laserB;
    private Integer laserRD;
    private Integer obsRunType;
    private Integer runMode;
    private List<CurvePoint> curvePoints;
    private String custom;
}
