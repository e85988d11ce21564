/*
 * Builds span and annotation objects for call tracing. Every span gets its service id from this
 * instance's tuskServiceId. The first getTuskDapperSpan starts a new trace, and the second derives
 * a child span from a received one. getTuskDapperAnnotation records a named event with a
 * millisecond timestamp.
 */
package com.melrerel.common.middleware.googledapper.util;

import com.melrerel.common.core.bean.BeanUtil;
import com.melrerel.common.core.date.LocalDateTimeUtil;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.middleware.googledapper.dto.TuskDapperAnnotation;
import com.melrerel.common.middleware.googledapper.dto.TuskDapperSpan;

import java.time.ZoneOffset;

/**
 * google dapper 相关工具包
 */
public class GoogleDapperUtil {

    /**
     * Public and never set in this class, so callers must assign it before building spans, or
     * spans carry a null service id.
     */
    public String tuskServiceId;

    public TuskDapperSpan getTuskDapperSpan(String event,String taskId,String parentTuskServiceId){
        TuskDapperSpan tuskDapperSpan = new TuskDapperSpan();
        tuskDapperSpan.setTuskServiceId(this.tuskServiceId);
        tuskDapperSpan.setEvent(event);
        tuskDapperSpan.setParentTuskServiceId(parentTuskServiceId);
        tuskDapperSpan.setTaskId(taskId);
        // Each call makes a new trace id, so spans built by this overload never share a trace with
        // each other.
        tuskDapperSpan.setTraceId(CodeUtil.generate32UUID());
        return tuskDapperSpan;
    }

    public  TuskDapperSpan getTuskDapperSpan(TuskDapperSpan tuskDapperSpan){
        TuskDapperSpan newTuskDapperSpan = new TuskDapperSpan();
        //copy属性
        BeanUtil.copyProperties(tuskDapperSpan,newTuskDapperSpan);
        // The service ids are overwritten after the copy, so this step must stay after
        // copyProperties or the copy would restore the source's values.
        newTuskDapperSpan.setTuskServiceId(this.tuskServiceId);
        // The received span's service id becomes the parent, so each hop in a chain points to the
        // service before it.
        newTuskDapperSpan.setParentTuskServiceId(tuskDapperSpan.getTuskServiceId());
        return newTuskDapperSpan;
    }

    public TuskDapperAnnotation getTuskDapperAnnotation(String name){
        TuskDapperAnnotation tuskDapperAnnotation = new TuskDapperAnnotation();
        tuskDapperAnnotation.setName(name);
        // The local date-time is read as UTC+8, so 12:00 local becomes 04:00 UTC in the epoch
        // milliseconds.
        tuskDapperAnnotation.setTime(LocalDateTimeUtil.now().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        return tuskDapperAnnotation;
    }

}
