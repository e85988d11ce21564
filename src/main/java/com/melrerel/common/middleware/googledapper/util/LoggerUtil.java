/*
 * Writes SLF4J log lines in two styles. The logError overloads turn a stack trace into text and
 * log it at error level. initMDC sets per-thread MDC keys for the log pattern to read. logInfo
 * uses reflection through getAllFields to append the values of fields marked with TuskLog.
 */
package com.melrerel.common.middleware.googledapper.util;

import com.melrerel.common.middleware.googledapper.annotation.TuskLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class LoggerUtil {

    private static final Logger log = LoggerFactory.getLogger(LoggerUtil.class);

    /**
     * The stack trace is printed into a StringWriter and logged on the line after the method name.
     * The Throwable overload below does the same.
     */
    public static void logError(String method, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        log.error(method + System.getProperty("line.separator") + sw.toString());
    }

    public static void logError(String method, Throwable cause) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        cause.printStackTrace(pw);
        pw.flush();
        sw.flush();
        log.error(method + System.getProperty("line.separator") + sw.toString());
    }

    /**
     * MDC values are per thread, so they stay on this thread until they are replaced or removed.
     * The server key is always set to the same fixed text.
     */
    public static void initMDC(String taskId, String status, String action) {
        MDC.put("trace_id", taskId);
        MDC.put("server", "PALADIN");
        MDC.put("status", status);
        MDC.put("action", action);
    }

    /**
     * 打印 info 日志，包含带 TuskLog 注解的字段
     *
     * @param obj
     * @param messages
     */
    public static void logInfo(Object obj, String... messages) {
        // obj must not be null. Fields come from the whole class hierarchy, so annotated
        // superclass fields are logged too.
        Field[] fields = LoggerUtil.getAllFields(obj.getClass());
        StringBuilder logBuilder = new StringBuilder();
        // The label from a class-level TuskLog starts the line, before any messages.
        if (obj.getClass().isAnnotationPresent(TuskLog.class)) {
            TuskLog tuskLog = obj.getClass().getAnnotation(TuskLog.class);
            logBuilder.append(tuskLog.value());
        }
        // Each message is followed by one space. An empty varargs call adds nothing here.
        for (String message : messages) {
            logBuilder.append(message);
            logBuilder.append(" ");
        }
        for (Field field : fields) {
            boolean hasAnnotation = field.isAnnotationPresent(TuskLog.class);
            if (hasAnnotation) {
                TuskLog tuskLog = field.getAnnotation(TuskLog.class);
                try {
                    field.setAccessible(true);
                    Object fieldValue = field.get(obj);
                    // Each annotated field adds " label=value". A null value is written as the
                    // text "null".
                    logBuilder.append(" ");
                    logBuilder.append(tuskLog.value());
                    logBuilder.append("=");
                    if (null != fieldValue) {
                        logBuilder.append(fieldValue.toString());
                    } else {
                        logBuilder.append((Object) null);
                    }

                } catch (IllegalAccessException e) {
                    logError("logInfo", e);
                }
            }
        }
        log.info(logBuilder.toString());
    }



    /**
     * The walk climbs through the superclasses up to Object. Subclass fields come first, and a
     * shadowed field name appears once for each class that declares it.
     */
    public static Field[] getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        while (clazz != null) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        Field[] result = new Field[fields.size()];
        return fields.toArray(result);
    }
}
