/*
 * Holds string constants for device message keys and elevator types, plus a static, thread-safe
 * map from device name to elevator type. updateDeviceType must run for a device before
 * getElevatorType is called, or that lookup throws. It also resolves a device's registered UDP
 * channel and builds promise keys from a device name and a command code.
 */
package com.melrerel.rattletrap.protocol.controlbox;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.ByteUtil;
import com.melrerel.rattletrap.protocol.ChannelHelper;
import com.melrerel.rattletrap.protocol.ChannelVo;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceHelper {
    public static final String DEVICE_KEY_TARGET_FLOOR = "targetFloor";
    public static final String DEVICE_KEY_DOOR_ID = "doorId";
    public static final String DEVICE_KEY_MSG = "msg";
    public static final String DEVICE_KEY_DATA = "data";
    public static final String DEVICE_KEY_REQUEST = "request";
    public static final String DEVICE_KEY_REQUEST_ENCRYPT = "request_encrypt";
    public static final String DEVICE_KEY_RESPONSE = "response";
    public static final String DEVICE_KEY_RESPONSE_ENCRYPT = "response_encrypt";
    public static final String DEVICE_KEY_STATE = "state";

    public static final String DEVICE_KEY_RES = "result";
    public static final String DEVICE_KEY_CTR_BOX_ID = "ctrBoxId";
    // 电梯类型
    public static final String DEVICE_TYPE_OTIS = "otis";
    public static final String DEVICE_TYPE_LING_WANG = "lingWang";
    public static final String DEVICE_TYPE_JIE_ROU = "jierou";
    public static final String DEVICE_TYPE_HPMONT = "hpmont";
    public static final String DEVICE_TYPE_SINOVAC = "sinovac";
    public static final String DEVICE_TYPE_MODBUS_RTU = "modbusRtu";
    /**
     * Any string passed to updateDeviceType is stored as given; readers compare it against the
     * type constants, as ByteBufHelper.read does with DEVICE_TYPE_MODBUS_RTU.
     */
    public static final ConcurrentHashMap<String, String> CTR_BOX_AND_DEVICE_TYPE_MAP = new ConcurrentHashMap<>();

    public static void updateDeviceType(String deviceName, String elevatorType) {
        DeviceHelper.CTR_BOX_AND_DEVICE_TYPE_MAP.put(deviceName, elevatorType);
    }

    /**
     * Throws instead of returning an empty value, so callers can compare the result directly; the
     * message names the control box.
     */
    public static String getElevatorType(String deviceName) throws Exception {
        String type = DeviceHelper.CTR_BOX_AND_DEVICE_TYPE_MAP.get(deviceName);
        if (StringUtil.isEmpty(type)) {
            String msg = String.format("编号=%s的控制柜没有配置设备类型", deviceName);
            throw new Exception(msg);
        }

        return type;
    }

    /**
     * Throws when ChannelHelper has no UDP channel for the device; the message asks for the
     * device's IP and port 6088 to be configured or the network to be checked.
     */
    public static ChannelVo getCtrBoxChannelVo(String deviceName) throws Exception {
        ChannelVo channelVo = ChannelHelper.getUdpChannel(deviceName);
        if (null == channelVo) {
            String msg = String.format("电梯=%s未注册，请在设备配置平台的ip和端口6088或检查网络", deviceName);
            throw new Exception(msg);
        }

        return channelVo;
    }

    /**
     * Wraps the single command byte in a one-element array, so the key is identical to the one the
     * array overload builds for that array.
     */
    public static String getPromiseKey(String deviceName, byte cmdType) {
        return deviceName + ":" + ByteUtil.bytesToHexString(new byte[] {cmdType});
    }

    /**
     * The whole command array is hex-encoded after the colon, giving keys of the form device name,
     * colon, hex.
     */
    public static String getPromiseKey(String deviceName, byte[] cmdType) {
        return deviceName + ":" + ByteUtil.bytesToHexString(cmdType);
    }

}
