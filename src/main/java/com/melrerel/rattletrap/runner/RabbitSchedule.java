/*
 * Every 10 seconds after the previous run ends, initialises RabbitMQ again. A success clears the
 * RA0010 platform alarm, and a failure raises that alarm with the exception message and logs the
 * error.
 */
package com.melrerel.rattletrap.runner;

import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.component.rabbitmq.RabbitInit;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class RabbitSchedule {

    private static final Logger log = LoggerFactory.getLogger(RabbitSchedule.class);

    @Autowired
    private RabbitInit rabbitInit;

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Scheduled(fixedDelay = 10000, initialDelay = 10000)
    public void checkQueue() {
        try {
            rabbitInit.initRabbitMq();
            // The alarm is cleared on every successful pass, so it goes away on the first pass
            // after the connection recovers.
            tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RA0010.getCode());
        } catch (Exception e) {
            // A null exception message is concatenated as "null" inside the brackets.
            String msg = "初始化mqtt消息队列异常，检查网络连接或服务是否正常启动，exception=[" + e.getMessage() + "]";
            // Uses the same RA0010 code that delete clears, so raise and clear act on one alarm.
            tuskServiceAlarmHelper.putException2TuskServiceAlarm(msg, PlatformAlarmEnum.RA0010.getCode());
            LoggerUtil.logError("checkQueue", e);
        }
    }

}
