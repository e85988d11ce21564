/*
 * Holds injected references to the protocol, device activity, status and chain runners, the
 * websocket handler, the init helper, the alarm listener and helper, and the MQTT config and
 * publisher, all as public fields with no methods.
 */
package com.melrerel.rattletrap.runner;

import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.rabbitmq.mqtt.MqttConfig;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.protocol.mqttv5.paho.MqttV5Publisher;
import com.melrerel.rattletrap.protocol.ws.NettyWsServerHandler;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AbstractRattletrapDeviceSchedule {

    /**
     * Fields are public and injected by Spring, so code holding this bean reads them directly
     * instead of through getters.
     */
    @Autowired
    public ProtocolRunner protocolRunner;
    @Autowired
    public DeviceActivityRunner deviceActivityRunner;
    @Autowired
    public DeviceStatusRunner deviceStatusRunner;
    @Autowired
    public NettyWsServerHandler nettyWsServerHandler;
    @Autowired
    public RattletrapInitHelper rattletrapInitHelper;
    @Autowired
    public DeviceChainRunner deviceChainRunner;
    @Autowired
    public DeviceAlarmReqListener deviceAlarmReqListener;
    @Autowired
    public TuskServiceAlarmHelper tuskServiceAlarmHelper;
    @Autowired
    public MqttConfig mqttConfig;
    @Autowired
    public MqttV5Publisher mqttV5Publisher;


}
