/*
 * Holds one map node as a mutable Lombok bean with boxed, nullable integer attributes and its list
 * of outgoing edges; equals, hashCode and toString compare every field, including the edge list.
 */
package com.melrerel.common.map.bo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MapNode {
    /**
     * The all-args constructor takes parameters in field declaration order, so reordering or
     * adding fields changes its signature.
     */
    private Integer id;
    private Integer type;
    private Integer x;
    private Integer y;
    private Integer z;
    private Integer layerId;
    private List<MapNodeOutEdge> outEdges;
    private Integer rIdOnNode;
    private Integer rGrpOnNode;
    private Integer isRotatable;
    private Integer isEnable;
    private Integer rotateD;
    private Integer maxW;
    private Integer slamOnlineFlag;
    private String eleCode;
    private Integer dir;
    private Integer narrowFlag;
    private String name;
    private String custom;
}
