/*
 * Carries a server's IP and port on top of the shared ServerProtocol fields, plus a start address
 * and count. Lombok generates the accessors and constructors. The DeviceConfig constructor fills
 * only ip and port and leaves startAddress and addressNum null.
 */
package com.melrerel.rattletrap.config;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.system.dto.ServerProtocol;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientProtocol extends ServerProtocol {

    /** 服务器的ip */
    private String ip;
    /** 服务器的端口 */
    private Integer port;
    /** 起始地址  */
    private Integer startAddress;
    /** 读取的线圈数量  */
    private Integer addressNum;

    public ClientProtocol(DeviceConfig deviceConfig) {
        super(deviceConfig);
        this.ip = deviceConfig.getIp();
        this.port = deviceConfig.getPort();
    }

}
