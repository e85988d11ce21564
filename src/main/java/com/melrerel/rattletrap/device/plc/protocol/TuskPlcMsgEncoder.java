/*
 * Netty outbound encoder that serializes a TuskPlcCmd into request bytes. It walks the request
 * template matching the command type of the current request on the shared TuskPlcConfig. Each
 * field contributes bytes in 1-based position order, taken from the command through the field's
 * reference or from the template itself. Errors are only logged, so a failed encode does not
 * propagate to the pipeline.
 */
package com.melrerel.rattletrap.device.plc.protocol;

import static com.melrerel.rattletrap.device.plc.protocol.TuskPlcMsgTemplate.FIELD_REFERENCE;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息编码器
 *
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TuskPlcMsgEncoder extends MessageToByteEncoder<TuskPlcCmd> {

    private static final Logger log = LoggerFactory.getLogger(TuskPlcMsgEncoder.class);
    /**
     * Its current request command, not the command being encoded, decides which request template
     * is used.
     */
    private TuskPlcConfig tuskPlcConfig;

    /**
     * If the current command is missing or has an unknown type, no template is applied for this
     * message and the error is only logged.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, TuskPlcCmd tuskPlcCmd, ByteBuf out) {
        try {
            TuskPlcCmd currentRequestCmd = tuskPlcConfig.getCurrentRequestCmd();
            if(null == currentRequestCmd){
                String msg = String.format("[PLC][RSP_MSG]: error=currentRequestCmd is nonexistent deviceName=%s ip=%s port=%s",
                        tuskPlcConfig.getDeviceName(),tuskPlcConfig.getIp(),tuskPlcConfig.getPort());
                throw new Exception(msg);
            }

            if(TuskPlcCmdTypeEnum.READ.getType().equals(currentRequestCmd.getCmdType())) {
                doReqMsg(tuskPlcCmd,tuskPlcConfig.getPlcReadReqTemplate(),out);
            } else if (TuskPlcCmdTypeEnum.WRITE.getType().equals(currentRequestCmd.getCmdType())) {
                doReqMsg(tuskPlcCmd,tuskPlcConfig.getPlcWriteReqTemplate(),out);
            } else if(TuskPlcCmdTypeEnum.HANDSHAKE.getType().equals(currentRequestCmd.getCmdType())) {
                doReqMsg(tuskPlcCmd,tuskPlcConfig.getPlcHandshakeReqTemplate(),out);
            } else {
                String msg = String.format("[PLC][RSP_MSG]: error=currentRequestCmdType[%s] is invalid deviceName=%s ip=%s port=%s",
                        currentRequestCmd.getCmdType(),tuskPlcConfig.getDeviceName(),tuskPlcConfig.getIp(),tuskPlcConfig.getPort());
                throw new Exception(msg);
            }
        } catch (Exception e) {
            LoggerUtil.logError("encode",e);
        }
    }

    /**
     * 构建请求报文
     *
     * @param tuskPlcCmd
     * @param plcReqTemplate
     * @param out
     * @throws Exception
     */
    public void doReqMsg(TuskPlcCmd tuskPlcCmd,JSONObject plcReqTemplate, ByteBuf out) throws Exception {
        // Positions run from 1 to the number of template keys, so field order on the wire follows
        // the position numbers; positions with no field template are skipped.
        int size = plcReqTemplate.size();
        for(int i = 1;i<=size;i++){
            JSONObject fieldTemplate = TuskPlcCmdHelper.getFieldTemplate(plcReqTemplate, i);
            if(null != fieldTemplate){
                // A non-empty reference takes the field's bytes from the command being encoded;
                // without one, the bytes come from the field template alone.
                String reference = fieldTemplate.getString(FIELD_REFERENCE);
                if(!StringUtil.isEmpty(reference)){
                    byte[] data = TuskPlcCmdHelper.getByteArrayValue(fieldTemplate, reference, tuskPlcCmd);
                    out.writeBytes(data);
                }else {
                    byte[] data = TuskPlcCmdHelper.getByteArrayValue(fieldTemplate);
                    out.writeBytes(data);
                }
            }
        }
    }
}
