/*
 * Loops forever on its own named thread. Each round it sleeps for a time scaled to the number of
 * tracked devices, then broadcasts device status over websocket and raises or clears alarm RD0104.
 * Spring creates the bean, and the loop begins only when the thread is started.
 */
package com.melrerel.rattletrap.runner;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.protocol.ws.NettyWsServerHandler;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * websocket推送单独来个线程处理，不要和别的固定时间混淆
 */
@Component
public class WebsocketRunner extends Thread {

    @Autowired
    private NettyWsServerHandler nettyWsServerHandler;

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Override
    public void run() {
        // The name is set when run starts, so it appears in thread dumps and logs.
        this.setName("WEBSOCKET-PUSH-DEVICE-INFO");
        while (true) {
            try {
                // 发送间隔：每台设备2ms，限制在200ms到1000ms之间
                int size = DeviceStatusReqListener.getMap().size() * 2;
                // With 50 devices, size is 100, so the sleep is 200 ms. With 300 devices it is 600
                // ms. With 800 devices, size is 1600, so the sleep is capped at 1000 ms.
                int timestamp = size > 1000? 1000 : Math.max(size, 200);
                TimeUnit.MILLISECONDS.sleep(timestamp);

                // The inner catch records a failed broadcast as RD0104 and lets the loop continue.
                // The outer catch logs anything else, including an interrupt during the sleep, and
                // the loop still goes on.
                try {
                    nettyWsServerHandler.broadcastDeviceStatus();
                    tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RD0104.getCode());
                } catch (Exception e) {
                    String msg = "推送设备状态异常，检查网络连接，exception=[" + e.getMessage() + "]";
                    tuskServiceAlarmHelper.putException2TuskServiceAlarm(msg, PlatformAlarmEnum.RD0104.getCode());
                    LoggerUtil.logError("pushDeviceStatus", e);
                }
            } catch (Exception e) {
                LoggerUtil.logError("pushDeviceStatus", e);
            }
        }
    }
}
