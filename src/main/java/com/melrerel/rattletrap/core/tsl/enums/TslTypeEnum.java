/*
 * Three constants, FUNCTIONS, EVENTS and PROPERTIES, each built with its lowercase string code,
 * which getType returns.
 */
package com.melrerel.rattletrap.core.tsl.enums;

public enum TslTypeEnum {
    FUNCTIONS("functions"), EVENTS("events"), PROPERTIES("properties");
    private String type;

    public String getType() {
        return type;
    }

    TslTypeEnum() {

    }

    TslTypeEnum(final String type) {
        this.type = type;
    }
}
