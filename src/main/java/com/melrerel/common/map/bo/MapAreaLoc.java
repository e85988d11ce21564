/*
 * Holds an area's location as a shape name, from, to and center points, and a rad value; the
 * builder defaults the shape to RECT's shape.
 */
package com.melrerel.common.map.bo;

import com.melrerel.common.map.enums.MapAreaShapeEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MapAreaLoc {
    @Builder.Default
    private String shape = MapAreaShapeEnum.RECT.getShape();
    private MapAreaPointBo from;
    private MapAreaPointBo to;
    private MapAreaPointBo center;
    private Integer rad;



}
