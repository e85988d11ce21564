/*
 * Declares a documented annotation for methods only, kept at runtime so reflection can read its
 * one optional method string.
 */
package com.melrerel.common.middleware.googledapper.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 로그를 직접 남길 메소드
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogMethod {
    // Optional; leaving it out gives the default.
    String method() default "";
}
