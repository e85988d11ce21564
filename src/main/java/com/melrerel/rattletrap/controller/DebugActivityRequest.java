/*
 * Request body pairing a device activity with its device configuration; Lombok generates
 * accessors, equals, hashCode, toString and both constructors.
 */
package com.melrerel.rattletrap.controller;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DebugActivityRequest {
    private RattletrapDeviceActivity deviceActivity;
    private DeviceConfig deviceConfig;
}
