package com.melrerel.rattletrap.protocol.omron.enums;

import com.melrerel.rattletrap.common.ByteUtil;

import java.util.Arrays;

/**
 * FINS 响应的结束码(2字节: 主码 + 子码)
 */
public enum OmRonOptRspCodeEnum {

    /**
     * Three constants mean normal completion: 0x0000, 0x0001 and 0x0040. A check against NORMAL
     * alone would treat the other two as failures.
     */
    NORMAL(0x0000, "normal completion"),

    /**
     * 正常完成, 带非致命CPU错误标志(NJ/NX系列有轻微故障时返回)
     */
    NJ_NORMAL(0x0040, "normal completion (non-fatal CPU unit error flag)"),

    /**
     * 主码00(正常完成), 子码01
     */
    NORMAL_1(0x0001, "normal completion (service canceled)"),

    /**
     * High byte is the main code, low byte the sub code, e.g. 0x1103 is main 0x11 (parameter
     * error), sub 0x03 (address range error).
     */
    LOCAL_NODE_NOT_IN_NETWORK(0x0101, "local node error: local node not in network"),
    TOKEN_TIMEOUT(0x0102, "local node error: token timeout"),
    RETRIES_FAILED(0x0103, "local node error: retries failed"),
    TOO_MANY_SEND_FRAMES(0x0104, "local node error: too many send frames"),
    NODE_ADDRESS_RANGE_ERROR(0x0105, "local node error: node address range error"),
    NODE_ADDRESS_DUPLICATION(0x0106, "local node error: node address duplication"),
    DESTINATION_NODE_NOT_IN_NETWORK(0x0201, "destination node error: destination node not in network"),
    UNIT_MISSING(0x0202, "destination node error: unit missing"),
    THIRD_NODE_MISSING(0x0203, "destination node error: third node missing"),
    DESTINATION_NODE_BUSY(0x0204, "destination node error: destination node busy"),
    RESPONSE_TIMEOUT(0x0205, "destination node error: response timeout"),
    COMMUNICATIONS_CONTROLLER_ERROR(0x0301, "controller error: communications controller error"),
    CPU_UNIT_ERROR(0x0302, "controller error: CPU unit error"),
    CONTROLLER_ERROR(0x0303, "controller error: controller error"),
    UNIT_NUMBER_ERROR(0x0304, "controller error: unit number error"),
    UNDEFINED_COMMAND(0x0401, "service unsupported: undefined command"),
    NOT_SUPPORTED_BY_MODEL(0x0402, "service unsupported: not supported by model/version"),
    DESTINATION_ADDRESS_SETTING_ERROR(0x0501, "routing table error: destination address setting error"),
    NO_ROUTING_TABLES(0x0502, "routing table error: no routing tables"),
    ROUTING_TABLE_ERROR(0x0503, "routing table error: routing table error"),
    TOO_MANY_RELAYS(0x0504, "routing table error: too many relays"),
    COMMAND_TOO_LONG(0x1001, "command format error: command too long"),
    COMMAND_TOO_SHORT(0x1002, "command format error: command too short"),
    ELEMENTS_DATA_NOT_MATCH(0x1003, "command format error: elements/data don't match"),
    COMMAND_FORMAT_ERROR(0x1004, "command format error: command format error"),
    HEADER_ERROR(0x1005, "command format error: header error"),
    AREA_CLASSIFICATION_MISSING(0x1101, "parameter error: area classification missing"),
    ACCESS_SIZE_ERROR(0x1102, "parameter error: access size error"),
    ADDRESS_RANGE_ERROR(0x1103, "parameter error: address range error"),
    ADDRESS_RANGE_EXCEEDED(0x1104, "parameter error: address range exceeded"),
    PROGRAM_MISSING(0x1106, "parameter error: program missing"),
    RELATIONAL_ERROR(0x1109, "parameter error: relational error"),
    DUPLICATE_DATA_ACCESS(0x110A, "parameter error: duplicate data access"),
    RESPONSE_TOO_LONG(0x110B, "parameter error: response too long"),
    PARAMETER_ERROR(0x110C, "parameter error: parameter error"),
    READ_PROTECTED(0x2002, "read not possible: protected"),
    READ_TABLE_MISSING(0x2003, "read not possible: table missing"),
    READ_DATA_MISSING(0x2004, "read not possible: data missing"),
    READ_PROGRAM_MISSING(0x2005, "read not possible: program missing"),
    READ_FILE_MISSING(0x2006, "read not possible: file missing"),
    READ_DATA_MISMATCH(0x2007, "read not possible: data mismatch"),
    READ_ONLY(0x2101, "write not possible: read-only"),
    WRITE_PROTECTED(0x2102, "write not possible: protected, cannot write data link table"),
    CANNOT_REGISTER(0x2103, "write not possible: cannot register"),
    WRITE_PROGRAM_MISSING(0x2105, "write not possible: program missing"),
    WRITE_FILE_MISSING(0x2106, "write not possible: file missing"),
    FILE_NAME_EXISTS(0x2107, "write not possible: file name already exists"),
    CANNOT_CHANGE(0x2108, "write not possible: cannot change"),
    NOT_POSSIBLE_DURING_EXECUTION(0x2201, "not executable in current mode: not possible during execution"),
    NOT_POSSIBLE_WHILE_RUNNING(0x2202, "not executable in current mode: not possible while running"),
    WRONG_MODE_PROGRAM(0x2203, "not executable in current mode: wrong PLC mode (PROGRAM)"),
    WRONG_MODE_DEBUG(0x2204, "not executable in current mode: wrong PLC mode (DEBUG)"),
    WRONG_MODE_MONITOR(0x2205, "not executable in current mode: wrong PLC mode (MONITOR)"),
    WRONG_MODE_RUN(0x2206, "not executable in current mode: wrong PLC mode (RUN)"),
    NOT_POLLING_NODE(0x2207, "not executable in current mode: specified node not polling node"),
    STEP_CANNOT_BE_EXECUTED(0x2208, "not executable in current mode: step cannot be executed"),
    FILE_DEVICE_MISSING(0x2301, "no such device: file device missing"),
    MEMORY_MISSING(0x2302, "no such device: memory missing"),
    CLOCK_MISSING(0x2303, "no such device: clock missing"),
    CANNOT_START_STOP(0x2401, "cannot start/stop: table missing"),
    MEMORY_ERROR(0x2502, "unit error: memory error"),
    IO_SETTING_ERROR(0x2503, "unit error: I/O setting error"),
    TOO_MANY_IO_POINTS(0x2504, "unit error: too many I/O points"),
    CPU_BUS_ERROR(0x2505, "unit error: CPU bus error"),
    IO_DUPLICATION(0x2506, "unit error: I/O duplication"),
    IO_BUS_ERROR(0x2507, "unit error: I/O bus error"),
    CPU_BUS_UNIT_ERROR(0x250A, "unit error: CPU bus unit error"),
    MEMORY_STATUS_ERROR(0x250F, "unit error: memory status error"),
    NO_PROTECTION(0x2601, "command error: no protection"),
    INCORRECT_PASSWORD(0x2602, "command error: incorrect password"),
    COMMAND_PROTECTED(0x2604, "command error: protected"),
    SERVICE_ALREADY_EXECUTING(0x2605, "command error: service already executing"),
    SERVICE_STOPPED(0x2606, "command error: service stopped"),
    NO_EXECUTION_RIGHT(0x2607, "command error: no execution right"),
    SETTINGS_NOT_COMPLETE(0x2608, "command error: settings not complete"),
    NECESSARY_ITEMS_NOT_SET(0x2609, "command error: necessary items not set"),
    NUMBER_ALREADY_DEFINED(0x260A, "command error: number already defined"),
    ERROR_WILL_NOT_CLEAR(0x260B, "command error: error will not clear"),
    NO_ACCESS_RIGHT(0x3001, "access right error: no access right"),
    SERVICE_ABORTED(0x4001, "abort: service aborted");

    private final byte[] code;

    private final String msg;

    OmRonOptRspCodeEnum(int code, String msg) {
        // Stored as 2 bytes to match the end code field; compared by content in getMsg.
        this.code = ByteUtil.getBbs(code, 2);
        this.msg = msg;
    }

    public byte[] getCode() {
        return code.clone();
    }

    /**
     * Only an exactly matching 2-byte array finds a message. Anything else returns text with the
     * hex value, never null.
     */
    public static String getMsg(byte[] code) {
        for (OmRonOptRspCodeEnum rspCodeEnum : values()) {
            if (Arrays.equals(rspCodeEnum.code, code)) {
                return rspCodeEnum.msg;
            }
        }
        return "unknown end code " + ByteUtil.bytesToHexString(code);
    }
}
