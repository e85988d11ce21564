package com.melrerel.rattletrap.component.liteflow.protocol;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UdpConfig {
    /**
     * Registers the same UdpCommonSender under two bean names, so both lookups get one shared
     * sender.
     */
    @Bean({"udpSender","udp_ioSender"})
    public Sender createMirroredService(@Autowired UdpCommonSender udpCommonSender) {
        return udpCommonSender;
    }
}
