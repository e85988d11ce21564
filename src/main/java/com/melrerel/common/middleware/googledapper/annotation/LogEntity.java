/*
 * Declares a documented annotation for types, kept at runtime so reflection can read its one
 * optional module string.
 */
package com.melrerel.common.middleware.googledapper.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 로그를 남길 도메인에 붙여준다
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogEntity {
    /**
     * Optional; leaving it out gives the default.
     */
    String module() default "";
}
