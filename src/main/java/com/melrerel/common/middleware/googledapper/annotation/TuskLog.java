/*
 * Declares a runtime-retained annotation holding one optional label string.
 */
package com.melrerel.common.middleware.googledapper.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Has no target restriction, so it is placed on both classes and fields.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TuskLog {
    String value() default "";
}
