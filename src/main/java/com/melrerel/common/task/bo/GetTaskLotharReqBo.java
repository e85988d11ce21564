/*
 * Request body holding a ws id, an agv count and a list of executing task entries, each carrying a
 * task id and an update tag. Null fields are omitted from JSON.
 */
package com.melrerel.common.task.bo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GetTaskLotharReqBo implements Serializable {
    private Integer wsId;
    private Integer agvCount;
    private List<GetTaskLotharExecutingBo> taskList;
}
