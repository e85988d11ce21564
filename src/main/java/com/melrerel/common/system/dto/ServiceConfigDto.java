/*
 * Carries optional per-service configuration strings; with NON_NULL, Jackson omits any field left
 * null, so builders may set only some.
 */
package com.melrerel.common.system.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceConfigDto {
    private String addConfig;

    private String merlinParam;

    private String rattleTrapConfig;

    private String farseerConfig;

    private String nagaConfig;
}
