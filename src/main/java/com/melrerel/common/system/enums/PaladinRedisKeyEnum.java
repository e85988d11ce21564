/*
 * Holds complete Redis key names under the paladin: and merlin: namespaces, each read through
 * getValue. Unlike prefix stems, none of them ends in a colon.
 */
package com.melrerel.common.system.enums;

public enum PaladinRedisKeyEnum {
    PALADIN_TUSK_SERVICE_ALARM("paladin:tuskService:alarm"),
    PALADIN_DEVICE_ALARM("paladin:device:alarm"),
    PALADIN_LOTHAR_TASK_ALARM("paladin:lothar_task:alarm"),
    LOTHAR_TASK("paladin:lothar_task"),
    PALADIN_DEVICE_STATUS("paladin:device:status"),
    MERLIN_DEVICE_CMD("merlin:device_cmd"),
    MERLIN_TASK("merlin:task")
    ;

    private String value;

    public String getValue() {
        return value;
    }

    PaladinRedisKeyEnum(String value) {
        this.value = value;
    }

    /**
     * No constant uses this constructor, so value is never null.
     */
    PaladinRedisKeyEnum() {
    }
}
