package com.melrerel.rattletrap.protocol.omron.enums;

/**
 * OmRon报文字段的标签组: 字段在哪些报文的描述中输出
 */
public enum OmRonTagEnum {

    COMMON,

    HAND_SHARK,

    HAND_SHARK_RSP,

    READ,

    READ_RSP,

    WRITE,

    WRITE_RSP
}
