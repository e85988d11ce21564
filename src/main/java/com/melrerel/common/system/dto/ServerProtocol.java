/*
 * Holds a server-side protocol setup built from one DeviceConfig: protocol, message format, port,
 * max frame length, and a frameTag whose meaning depends on the format. Equality and hashing cover
 * only those five settings and skip configList. Devices that share a setup therefore give equal
 * instances, whatever device lists those instances carry.
 */
package com.melrerel.common.system.dto;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.task.enums.MsgFormatEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerProtocol {
    /**
     * Starts empty, and the DeviceConfig constructor does not fill it.
     */
    private List<DeviceConfig> configList = new ArrayList<>();
    private String protocol;
    private String msgFormat;

    private Integer portResource;

    private Object frameTag;

    private Integer maxFrameLength;

    /**
     * A null msgFormat makes List.of(...).contains throw NullPointerException, since immutable
     * List.of lists reject null queries.
     */
    public ServerProtocol(DeviceConfig deviceConfig) {
        this.protocol = deviceConfig.getProtocol();
        this.msgFormat = deviceConfig.getMsgFormat();
        this.portResource = deviceConfig.getPortResource();
        this.maxFrameLength = deviceConfig.getMaxFrameLength();
        // frameTag takes the fixed length for either fixed-length format, the delimiter for
        // DELIMITER, and the length-field length for LENGTH_FILED. For any other format it stays
        // null.
        if (List.of(MsgFormatEnum.FIXED_LENGTH.getFormat(), MsgFormatEnum.FIXED_LENGTH_STRING.getFormat()).contains(deviceConfig.getMsgFormat())) {
            this.frameTag = deviceConfig.getFixedLength();
        } else if (MsgFormatEnum.DELIMITER.getFormat().equals(deviceConfig.getMsgFormat())) {
            this.frameTag = deviceConfig.getDelimiter();
        } else if (MsgFormatEnum.LENGTH_FILED.getFormat().equals(deviceConfig.getMsgFormat())) {
            this.frameTag = deviceConfig.getLengthFieldLength();
        }
    }


    /**
     * configList is left out on purpose, so two instances with equal settings but different device
     * lists compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerProtocol that = (ServerProtocol) o;
        return Objects.equals(protocol, that.protocol) &&
                Objects.equals(msgFormat, that.msgFormat) &&
                Objects.equals(portResource, that.portResource) &&
                Objects.equals(frameTag, that.frameTag) &&
                Objects.equals(maxFrameLength, that.maxFrameLength);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal instances hashing
        // alike.
        return Objects.hash(protocol, msgFormat, portResource, frameTag, maxFrameLength);
    }
}
