package com.melrerel.common.core.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum EnumBtnColorEnums {
    /**
     * The type string is the lowercase color name.
     */
    GREEN("green"),
    BLUE("blue"),
    YELLOW("yellow"),
    RED("red"),
    GREY("grey");

    private final String type;
}
