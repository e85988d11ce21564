/*
 * Logging key name and three bracketed system tag strings.
 */
package com.melrerel.common.task.constants;

/**
 * <p>
 * log变量名称
 * </p>
 */
public class LogbackConstant {

    public static final String KEY_SYSTEM = "system";

    /**
     * Each tag already includes its square brackets.
     */
    public static final String SYSTEM_LOTHAR = "[LOTHAR]";

    public static final String SYSTEM_PALADIN = "[PALADIN]";

    public static final String SYSTEM_RATTLETRAP = "[RATTLETRAP]";

}
