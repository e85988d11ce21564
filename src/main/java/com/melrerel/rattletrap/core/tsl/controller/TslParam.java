package com.melrerel.rattletrap.core.tsl.controller;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * dataSource is untyped and holds whatever the caller supplies for this device type, TSL type,
 * name and direction.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TslParam {

    private String deviceType;

    /**
     * TslTypeEnum: functions / properties / events
     */
    private String type;

    private String name;

    /**
     * TslParamTypeEnum: in / out
     */
    private String paramType;

    private Object dataSource;
}
