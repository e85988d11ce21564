package com.melrerel.common.core.date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DateUnit {
    /**
     * The millis value is the divisor in DateUtil.between, so 1000 gives whole seconds.
     */
    SECOND(1000L);

    private final long millis;
}
