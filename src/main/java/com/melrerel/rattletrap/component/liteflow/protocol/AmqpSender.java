/*
 * Provides the Sender registered under the bean name amqpSender; its send leaves the activity,
 * device config and log map unused and returns null.
 */
package com.melrerel.rattletrap.component.liteflow.protocol;

import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description AMQP协议工具类
 */
@Component("amqpSender")
public class AmqpSender implements Sender {

    private static final Logger log = LoggerFactory.getLogger(AmqpSender.class);

    @Override
    public String send(RattletrapDeviceActivity deviceActivity, DeviceConfig deviceConfig, Map<String, Object> logInfo) throws Exception {
        return null;
    }
}
