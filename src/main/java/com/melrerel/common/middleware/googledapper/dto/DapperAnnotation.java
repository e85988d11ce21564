package com.melrerel.common.middleware.googledapper.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * timestamp: 필수 값
 * value: 필수 값
 * duration: 선택 값
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DapperAnnotation {
    private long timestamp;
    private String value;
    /**
     * Being a primitive long, an unset duration reads as 0.
     */
    private long duration;
}
