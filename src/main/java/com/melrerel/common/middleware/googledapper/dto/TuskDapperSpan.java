/*
 * Holds one tracing span: trace, task, service and parent-service identifiers, an event name and a
 * list of annotations, each member tagged with a TuskLog label.
 */
package com.melrerel.common.middleware.googledapper.dto;

import com.melrerel.common.middleware.googledapper.annotation.TuskLog;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@TuskLog("[TUSK_DAPPER_SPAN]:")
public class TuskDapperSpan {
    /**
     * Each field's label repeats its field name.
     */
    @TuskLog("traceId")
    private String traceId;
    @TuskLog("event")
    private String event;
    @TuskLog("tuskServiceId")
    private String tuskServiceId;
    @TuskLog("parentTuskServiceId")
    private String parentTuskServiceId;
    @TuskLog("taskId")
    private String taskId;
    /**
     * Starts empty so a no-argument instance never holds a null list, though the all-arguments
     * constructor can still pass null.
     */
    @TuskLog("tuskAnnotations")
    private List<TuskDapperAnnotation> tuskAnnotations = new ArrayList<>(0);
}
