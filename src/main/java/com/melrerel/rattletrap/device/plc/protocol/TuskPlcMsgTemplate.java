/*
 * Holds the JSON key names used when reading PLC message templates: per-field properties, the
 * top-level keys of the six read, write and handshake request and response templates, and keys for
 * length, check and CRC settings.
 */
package com.melrerel.rattletrap.device.plc.protocol;

public class TuskPlcMsgTemplate {
    public static final String FIELD_NAME = "name";
    public static final String FIELD_INDEX = "index";
    public static final String FIELD_BYTE_SIZE = "byteSize";
    public static final String FIELD_MSG_HEADER = "msgHeader";
    public static final String FIELD_CMD = "cmd";
    /**
     * The stored key is spelled exceptedRsp, so template files must use that exact spelling.
     */
    public static final String FIELD_EXPECTED_RSP = "exceptedRsp";
    public static final String FIELD_BIG_ENDIAN = "bigEndian";
    public static final String FIELD_LITTLE_ENDIAN = "littleEndian";
    /**
     * Also the key under which the decoder stores each field's raw response bytes.
     */
    public static final String FIELD_VALUE = "value";
    /**
     * Names the command property that the encoder reads a field's bytes from.
     */
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_QUANTITY_OF_COILS = "quantityOfCoils";
    /**
     * When true on a response field, the decoder compares the read bytes with the expected value
     * and drops the frame on a mismatch.
     */
    public static final String FIELD_CHECK = "check";

    public static final String FIELD_DATA = "data";

    public static final String PLC_READ_REQ_TEMPLATE = "plcReadReqTemplate";
    public static final String PLC_READ_RSP_TEMPLATE = "plcReadRspTemplate";

    public static final String PLC_WRITE_REQ_TEMPLATE = "plcWriteReqTemplate";

    public static final String PLC_WRITE_RSP_TEMPLATE = "plcWriteRspTemplate";

    public static final String PLC_HANDSHAKE_REQ_TEMPLATE = "plcHandshakeReqTemplate";

    public static final String PLC_HANDSHAKE_RSP_TEMPLATE = "plcHandshakeRspTemplate";

    /**
     * When true, the field's integer value is the number of bytes the decoder needs after this
     * field before the frame is complete.
     */
    public static final String FIELD_MSG_LENGTH = "msgLength";

    /**
     * CRC校验计算起始位
     */
    public static final String CRC_CHECK_START = "checkStart";

    /**
     * 需要检验的数据长度
     */
    public static final String CRC_CHECK_LENGTH = "checkLength";

    /**
     * 功能码
     */
    public static final String FUNCTION_CODE = "functionCode";


}
