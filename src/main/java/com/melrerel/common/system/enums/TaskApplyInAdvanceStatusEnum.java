/*
 * Lists the status strings of an apply-in-advance task. Each constant's status equals its own
 * name, so name() and getStatus() yield the same text.
 */
package com.melrerel.common.system.enums;

public enum TaskApplyInAdvanceStatusEnum {
    CREATED("CREATED"),
    APPLYING("APPLYING"),
    APPLIED("APPLIED"),
    COMPLETED("COMPLETED");
    private String status;

    public String getStatus() {
        return status;
    }

    TaskApplyInAdvanceStatusEnum(String status) {
        this.status = status;
    }

    TaskApplyInAdvanceStatusEnum() {
    }
}
