/*
 * Carries a sync response made of a result code, a tusk service id and a list of module init
 * entries. Lombok generates the accessors and both constructors.
 */
package com.melrerel.common.system.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Null fields are left out of the JSON output, so an unset list is omitted instead of being
 * written as null.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TuskServiceSyncRsp {
    private Integer code;
    private Integer tuskServiceId;
    private List<TuskModuleInitInfo> moduleInitInfoList;
}
