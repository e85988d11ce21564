package com.melrerel.rattletrap.protocol.omron.enums;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * FINS 内存区域代码(按字访问)
 */
public enum OmRonMemoryAreaCodeEnum {

    CIO(0xB0, "CIO"),

    /**
     * Both the short and long names map to the same code, e.g. "D" and "DM" both give 0x82. CIO
     * has only one name.
     */
    WR(0xB1, "W", "WR"),

    HR(0xB2, "H", "HR"),

    AR(0xB3, "A", "AR"),

    DM(0x82, "D", "DM"),

    EM(0x98, "E", "EM");

    private final int code;

    private final String[] areas;

    OmRonMemoryAreaCodeEnum(int code, String... areas) {
        this.code = code;
        this.areas = areas;
    }

    public int getCode() {
        return code;
    }

    /**
     * 区域名(不区分大小写, 如 D100 中的 D) --> 区域代码
     */
    public static final Map<String, Integer> map;

    static {
        // Case-insensitive ordering lets "d100"-style prefixes such as "d" or "Dm" find DM. A name
        // listed under two constants would be kept for the later one.
        Map<String, Integer> areaMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (OmRonMemoryAreaCodeEnum areaCodeEnum : values()) {
            for (String area : areaCodeEnum.areas) {
                areaMap.put(area, areaCodeEnum.code);
            }
        }
        // Read-only after class init, so lookups need no locking.
        map = Collections.unmodifiableMap(areaMap);
    }
}
