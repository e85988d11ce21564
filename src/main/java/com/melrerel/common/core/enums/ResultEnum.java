package com.melrerel.common.core.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ResultEnum {
    /**
     * HttpResult takes SUCCESS and ERROR codes and messages from here.
     */
    SUCCESS(200, "success"),
    ERROR(500, "error"),
    INITIALIZING(201, "initializing");

    private final Integer code;
    private final String message;
}
