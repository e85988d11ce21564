/*
 * Pairs each supported Siemens PLC model name with its PLC type from the S7 library, and when the
 * class loads it builds a static lookup from the model string to that type.
 */
package com.melrerel.rattletrap.protocol.s7.enums;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;

import java.util.HashMap;
import java.util.Map;

/**
 * 西门子PLC枚举
 */
public enum S7DeviceModelEnum {

    S1500("S1500", EPlcType.S1500),
    S1200("S1200", EPlcType.S1200),
    S400("S400", EPlcType.S400),
    S300("S300", EPlcType.S300),
    /**
     * The key is the hyphenated text S200-SMART, and this model has the same EPlcType.S200 as the
     * plain S200 entry.
     */
    S200_SMART("S200-SMART", EPlcType.S200),
    S200("S200", EPlcType.S200),
    ;

    /**
     * 型号名称
     */
    private String model;

    /**
     * plc类型
     */
    private EPlcType plcType;

    /**
     * 构造函数
     */
    private S7DeviceModelEnum() {
    }

    /**
     * 构造函数
     *
     * @param model   型号名称
     * @param plcType plc类型
     */
    private S7DeviceModelEnum(final String model, final EPlcType plcType) {
        this.model = model;
        this.plcType = plcType;
    }

    public String getModel() {
        return model;
    }

    public EPlcType getPlcType() {
        return plcType;
    }

    /**
     * 型号名称到plc类型的map
     */
    public static final Map<String, EPlcType> PLC_TYPE_MAP = new HashMap<>();

    static {
        // This block runs after every constant is built, so values() is complete. A lookup needs
        // the exact, case-sensitive model text, and an unknown model returns null.
        for (final S7DeviceModelEnum deviceModelEnum : S7DeviceModelEnum.values()) {
            PLC_TYPE_MAP.put(deviceModelEnum.getModel(), deviceModelEnum.getPlcType());
        }
    }
}
