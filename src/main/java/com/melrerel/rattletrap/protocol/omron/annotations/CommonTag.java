package com.melrerel.rattletrap.protocol.omron.annotations;

import com.melrerel.rattletrap.protocol.omron.enums.OmRonTagEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标签组，表示对应OMRON需要生成的标签组和标签地址
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CommonTag {
    /**
     * tag组名称
     */
    String value() default "";

    /**
     * 表示TAG组中的点表可连续编号的个数
     */
    int digits() default 2;

    /**
     * 表示TAG组需要生成哪些功能
     */
    OmRonTagEnum[] scope();
}
