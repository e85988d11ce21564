/*
 * Extends DeviceChain with an int debug flag, which defaults to DebugEnum.NORMAL's code, and
 * builds debug copies of existing chains.
 */
package com.melrerel.rattletrap.core;

import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.rattletrap.debug.enums.DebugEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

@Data
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class DeviceChainDebug extends DeviceChain {
    public int debug = DebugEnum.NORMAL.getCode();

    /**
     * 设备链路 debug对象
     *
     * @param deviceChain
     * @return
     */
    static public DeviceChainDebug getDeviceChainDebug(DeviceChain deviceChain) {
        DeviceChainDebug deviceChainDebug = new DeviceChainDebug();
        // Spring BeanUtils copies the matching bean properties from the source chain onto the new
        // object, so debug keeps its NORMAL default.
        BeanUtils.copyProperties(deviceChain, deviceChainDebug);
        return deviceChainDebug;
    }

    /**
     * 设备链路 debug对象
     *
     * @param deviceChain
     * @param debug
     * @return
     */
    static public DeviceChainDebug getDeviceChainDebug(DeviceChain deviceChain, int debug) {
        DeviceChainDebug deviceChainDebug = new DeviceChainDebug();
        BeanUtils.copyProperties(deviceChain, deviceChainDebug);
        // Set after the property copy so the given value replaces the default.
        deviceChainDebug.setDebug(debug);
        return deviceChainDebug;
    }
}
