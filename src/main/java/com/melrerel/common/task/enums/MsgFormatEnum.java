/*
 * Names the formats a message can be parsed from into a JSON object.
 */
package com.melrerel.common.task.enums;

/**
 * @Description: 消息转换为jsonObject格式枚举
 */
public enum MsgFormatEnum {
    JSON("JSON"),
    FIXED_LENGTH("FIXED_LENGTH"),
    FIXED_LENGTH_STRING("FIXED_LENGTH_STRING"),
    DELIMITER("DELIMITER"),
    /**
     * The constant name LENGTH_FILED differs from its format string LENGTH_FIELD, so valueOf needs
     * the constant name.
     */
    LENGTH_FILED("LENGTH_FIELD"),
    UN_KNOWN("UN_KNOWN"),;

    private String format;

    public String getFormat() {
        return format;
    }

    MsgFormatEnum(String format) {
        this.format = format;
    }

    MsgFormatEnum() {
    }
}
