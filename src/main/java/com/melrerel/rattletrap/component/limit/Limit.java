/*
 * Runtime-retained method annotation holding rate-limit settings; only permitsPerSeconds and
 * timeout must be given, while key, timeUnit and msg fall back to defaults.
 */
package com.melrerel.rattletrap.component.limit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 限流.
 * 1、限流比例
 * 2、获取令牌的等待时间
 * 3、给用户的提示信息
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
@Documented
public @interface Limit {

    String key() default "";

    double permitsPerSeconds();

    // Read in timeUnit, so 500 with the default means 500 milliseconds.
    long timeout();

    TimeUnit timeUnit() default TimeUnit.MILLISECONDS;

    String msg() default "系统繁忙,请稍后重试";
}
