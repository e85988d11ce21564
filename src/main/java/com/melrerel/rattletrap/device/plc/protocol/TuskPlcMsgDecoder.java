/*
 * Netty inbound decoder that turns raw PLC response bytes into a JSONObject of fields. It picks
 * the response template that matches the command type of the request currently held on the shared
 * TuskPlcConfig, so that command must be set before bytes arrive. If the buffer holds less than a
 * full frame, it rewinds the reader index and emits nothing, so decoding is retried when more data
 * comes. On a failed check or any other error it emits an object whose error key carries the
 * message.
 */
package com.melrerel.rattletrap.device.plc.protocol;

import static com.melrerel.rattletrap.device.plc.protocol.TuskPlcMsgTemplate.FIELD_CHECK;
import static com.melrerel.rattletrap.device.plc.protocol.TuskPlcMsgTemplate.FIELD_MSG_LENGTH;
import static com.melrerel.rattletrap.device.plc.protocol.TuskPlcMsgTemplate.FIELD_NAME;
import static com.melrerel.rattletrap.device.plc.protocol.TuskPlcMsgTemplate.FIELD_VALUE;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息解码器
 *
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TuskPlcMsgDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(TuskPlcMsgDecoder.class);
    /**
     * Per-device state that supplies the in-flight request command, the three response templates,
     * and the device name, ip and port used in error messages.
     */
    private TuskPlcConfig tuskPlcConfig;

    /**
     * Chooses the template by the current command type: read, write or handshake. Any exception is
     * logged and turned into an output object that holds only an error message, so downstream
     * handlers get a result rather than an exception. This covers a missing or unknown command and
     * a failed field check.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            TuskPlcCmd currentRequestCmd = tuskPlcConfig.getCurrentRequestCmd();
            if(null == currentRequestCmd){
                String msg = String.format("currentRequestCmd is nonexistent, deviceName=%s ip=%s port=%s",
                        tuskPlcConfig.getDeviceName(),tuskPlcConfig.getIp(),tuskPlcConfig.getPort());
                throw new Exception(msg);
            }

            if(TuskPlcCmdTypeEnum.READ.getType().equals(currentRequestCmd.getCmdType())) {
                doRspMsg(in, tuskPlcConfig.getPlcReadRspTemplate(),out,tuskPlcConfig);
            } else if (TuskPlcCmdTypeEnum.WRITE.getType().equals(currentRequestCmd.getCmdType())) {
                doRspMsg(in, tuskPlcConfig.getPlcWriteRspTemplate(),out,tuskPlcConfig);
            } else if(TuskPlcCmdTypeEnum.HANDSHAKE.getType().equals(currentRequestCmd.getCmdType())) {
                doRspMsg(in, tuskPlcConfig.getPlcHandshakeRspTemplate(),out,tuskPlcConfig);
            } else {
                String msg = String.format("currentRequestCmdType=[%s] is invalid, deviceName=%s ip=%s port=%s",
                        currentRequestCmd.getCmdType(),tuskPlcConfig.getDeviceName(),tuskPlcConfig.getIp(),tuskPlcConfig.getPort());
                throw new Exception(msg);
            }
        } catch (Exception e) {
            LoggerUtil.logError("decode",e);
            JSONObject res = new JSONObject();
            res.put("error",e.getMessage());
            out.add(res);
        }
    }

    /**
     * 按响应模板解析响应报文
     * @param in
     */
    private void doRspMsg(ByteBuf in,JSONObject plcRspTemplate,List<Object> out,TuskPlcConfig tuskPlcConfig) throws Exception {
        // Waits until at least the template's header length is buffered; returning without reading
        // or emitting lets decoding retry once more bytes arrive.
        if(in.readableBytes() < TuskPlcCmdHelper.getMsgHeaderLength(plcRspTemplate)){
            return;
        }
        // The mark lets every incomplete-frame path below rewind to the frame start, so no partial
        // bytes are consumed.
        in.markReaderIndex();
        // Absolute reader index just past the frame, known only after a msgLength field is read;
        // it stays -1 until then so a failed check knows whether the frame boundary is known.
        int frameEnd = -1;
        int size = plcRspTemplate.size();
        JSONObject res = new JSONObject();
        //开始解析json
        for(int i = 1;i<=size;i++){
            // Fields are read in order of their 1-based position, so the buffer is consumed in
            // template order; positions with no field template are skipped.
            JSONObject fieldTemplate = TuskPlcCmdHelper.getFieldTemplate(plcRspTemplate, i);
            if(null != fieldTemplate){
                byte[] rspValue;
                // A failed field read is treated as missing data: rewind to the mark and wait for
                // more.
                try {
                    rspValue = TuskPlcCmdHelper.getFieldRspValue(fieldTemplate, in, tuskPlcConfig);
                } catch (Exception e) {
                    in.resetReaderIndex();
                    return;
                }

                //不足一帧时回退读指针
                boolean msgLength = fieldTemplate.getBooleanValue(FIELD_MSG_LENGTH);
                // The length value counts the bytes that must follow this field. For example, with
                // the reader index at 6 and a length of 5, the frame ends at 11, and fewer than 5
                // readable bytes means the frame is still incomplete.
                if(msgLength){
                    int length = TuskPlcCmdHelper.getIntValue(fieldTemplate, rspValue);
                    if(in.readableBytes() < length){
                        in.resetReaderIndex();
                        return;
                    }
                    frameEnd = in.readerIndex() + length;
                }

                // A flagged field must equal the template's expected bytes. On a mismatch the bad
                // data is discarded, up to the known frame end if a length was read or else the
                // whole buffer, so the next decode does not re-parse the same bytes.
                boolean check = fieldTemplate.getBooleanValue(FIELD_CHECK);
                if(check){
                    byte[] expectedValue = TuskPlcCmdHelper.getFieldExpectedValue(fieldTemplate);
                    if(!Arrays.equals(rspValue,expectedValue)){
                        String msg = String.format("parsing failed index=%s name=%s rspValue=%s expectedValue=%s",
                                i, fieldTemplate.getString(FIELD_NAME),
                                ByteUtil.bytesToHexString(rspValue),ByteUtil.bytesToHexString(expectedValue));
                        if(frameEnd >= 0){
                            in.readerIndex(frameEnd);
                        } else {
                            in.skipBytes(in.readableBytes());
                        }
                        throw new Exception(msg);
                    }
                }
                
                JSONObject rspField = new JSONObject();
                String fieldName = fieldTemplate.getString(FIELD_NAME);
                rspField.put(FIELD_NAME,fieldName);
                rspField.put(FIELD_VALUE,rspValue);
                // putAll runs last, so any template key named name or value overwrites the name
                // and raw bytes set just above.
                rspField.putAll(fieldTemplate);

                // Results are keyed by the key that getField returns for position i, not by the
                // field's name property.
                String field = TuskPlcCmdHelper.getField(plcRspTemplate, i);
                res.put(field,rspField);
            }
        }
        // An empty error string marks success, mirroring the error key that decode sets on
        // failure.
        res.put("error","");
        out.add(res);
    }
}
