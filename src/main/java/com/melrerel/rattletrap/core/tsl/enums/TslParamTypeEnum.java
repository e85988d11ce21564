/*
 * Two parameter directions, OUT and IN, each holding its lowercase string code; typeList lists
 * both codes in declaration order.
 */
package com.melrerel.rattletrap.core.tsl.enums;

import java.util.List;

public enum TslParamTypeEnum {
    OUT("out"), IN("in");

    /**
     * Built from the constants' type fields, so this list follows the constructor arguments "out"
     * then "in".
     */
    public static List<String> typeList = List.of(OUT.type, IN.type);

    private String type;

    public String getType() {
        return type;
    }

    TslParamTypeEnum() {
    }

    TslParamTypeEnum(final String type) {
        this.type = type;
    }
}
