/*
 * Accumulates Base64-decoded bytes per device in a static map of Netty buffers and decodes them as
 * Modbus RTU frames. updateData appends incoming bytes to the device's buffer. read then looks up
 * the device's type and, only for Modbus RTU devices, decodes frames from that same buffer,
 * passing each result to PromiseHelper. Because the map is static, every instance of this
 * component shares the same buffers.
 */
package com.melrerel.rattletrap.protocol.controlbox;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.device.plc.TuskPlcConfig;
import com.melrerel.rattletrap.protocol.modbus.rtu.ModbusRtuHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ByteBufHelper {
    private static final Logger log = LoggerFactory.getLogger(ByteBufHelper.class);
    // key为deviceId
    private static final ConcurrentHashMap<String, ByteBuf> BYTE_BUF_MAP =   new ConcurrentHashMap<>();
    public static final String ACK_CODE = "ackCode";

    /**
     * Creates an unpooled, growable buffer the first time a device id is seen; later calls return
     * that same buffer, so bytes appended across calls accumulate in one place.
     */
    public ByteBuf getByteBuf(String deviceId) {
        ByteBuf byteBuf = BYTE_BUF_MAP.get(deviceId);
        if (null == byteBuf) {
            byteBuf = Unpooled.buffer();
            BYTE_BUF_MAP.put(deviceId, byteBuf);
        }

        return byteBuf;
    }

    public Map<String, ByteBuf> getByteBufMap() {
        return BYTE_BUF_MAP;
    }

    public void updateData(String deviceId, String data) throws Exception {
        // Base64 decoding throws IllegalArgumentException on malformed input before anything is
        // appended.
        byte[] bytes = Base64.getDecoder().decode(data);
        ByteBuf byteBuf = getByteBuf(deviceId);
        byteBuf.writeBytes(bytes);
    }

    /**
     * 只解析MODBUS_RTU类型的数据, 其它类型不处理
     */
    public void read(String deviceId) throws Exception {
        // Throws when no type is registered for the device, so read fails before the buffer is
        // touched.
        String elevatorType = DeviceHelper.getElevatorType(deviceId);
        ByteBuf in = getByteBuf(deviceId);
        if (DeviceHelper.DEVICE_TYPE_MODBUS_RTU.equals(elevatorType)) {
            // MODBUS_RTU
            while (in.readableBytes() >= 2) {
                readModbusRtu(in, deviceId);
            }
        }
    }

    private void readModbusRtu(ByteBuf in, String deviceId) throws Exception {
        TuskPlcConfig tuskPlcConfig = ModbusRtuHelper.getTuskPlcConfig(deviceId);
        JSONObject res = ModbusRtuHelper.decode(in, tuskPlcConfig);
        log.debug("[ByteBuffer][READ]: FORWARD-DECODE deviceId={} res={}", deviceId, res);
        // The decoded result reaches the promise before the error check, so a waiting caller still
        // receives an error result even though an exception follows.
        PromiseHelper.updatePromise(deviceId, res);
        if (StringUtil.isNotEmpty(res.getString("error"))) {
            throw new Exception("[ByteBuffer][READ][ERROR]: " + res.get("error"));
        }
    }

}
