/*
 * Holds the string names of the value types that a TSL field's valueDef may declare; TslHelper
 * switches on these to decide how each field is converted or nested.
 */
package com.melrerel.rattletrap.core.tsl;

public final class TslDataTypeConstant {

    /**
     * 字符串
     *
     */
    public static final String STRING   = "string";
    /**
     * 枚举
     *
     */
    public static final String ENUM     = "enum";
    /**
     * 长整形
     *
     */
    public static final String LONG     = "long";
    /**
     * 整形
     *
     */
    public static final String INTEGER  = "integer";
    /**
     * 布尔
     *
     */
    public static final String BOOLEAN  = "boolean";
    /**
     * json
     *
     */
    public static final String JSON     = "json";
    /**
     * 数组
     *
     */
    public static final String ARRAY    = "array";
}
