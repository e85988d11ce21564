/*
 * Carries one device's configuration as a Lombok bean with getters, setters and both constructors:
 * identity, map placement, protocol, framing and network settings, coil range, activities and
 * triggers.
 */
package com.melrerel.common.device.dto;

import com.melrerel.common.task.enums.MsgFormatEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceConfig {

    private String deviceName;
    private String manufacturer;
    private Integer mapId;
    private Integer mapZ;
    private String deviceId;
    private String type;


    private String statusParse;
    private String protocolRole;
    /**
     * Protocol and message format default to unknown markers; the all-args constructor overwrites
     * both, null included.
     */
    private String protocol = "unknown";//协议
    private String  msgFormat= MsgFormatEnum.UN_KNOWN.getFormat();;//报文格式

    private Integer portResource;
    private String ip;
    private Integer port;
    private Integer fixedLength;
    private Integer maxFrameLength;
    private Integer delimiter;
    private Integer lengthFieldLength;

    private String startingAddr;
    private Integer quantityOfCoils;

    private String dataCode;
    private String areaCode;


    private List<DeviceActivity> deviceActivityList  = new ArrayList<>(0);
    private String deviceModel;

    /**
     * Unlike the activity list, which starts empty, this stays null until set.
     */
    private List<DeviceTrigger> deviceTriggerList;



}
