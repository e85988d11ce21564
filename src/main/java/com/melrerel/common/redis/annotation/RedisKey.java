package com.melrerel.common.redis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * redis key
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD, ElementType.FIELD})
public @interface RedisKey {
	/**
	 * 表名
	 */
	String table();
	
	/**
	 * 索引
	 */
	int index() default 1;
}
