/*
 * Pairs task-side info with a service RPC description for syncing. Jackson omits either field when
 * it is null.
 */
package com.melrerel.common.system.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melrerel.common.task.dto.LotharInfoDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceSyncDto {
    private LotharInfoDto lotharInfo;

    private TuskServiceRpcDto serviceInfo;
}
