/*
 * Catches any Exception escaping a controller and logs it under the [REST_API] tag. It then
 * answers with an error HttpResult carrying the exception message, which may be null.
 */
package com.melrerel.rattletrap.controller;

import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalRestExceptionHandler {
    @ExceptionHandler(Exception.class)
    public HttpResult exceptionHandler(Exception e) {
        LoggerUtil.logError("[REST_API]", e);
        return HttpResult.error(e.getMessage());
    }
}
