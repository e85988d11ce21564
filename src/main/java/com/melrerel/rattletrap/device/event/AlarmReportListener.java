/*
 * Handles task events by ignoring every message except the alarm-report type, and only logs the
 * event data of alarm reports at debug level. The @Profile annotation keeps the bean from being
 * created when the test profile is active.
 */
package com.melrerel.rattletrap.device.event;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.common.task.event.enums.EventTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("!test")
@Component
public class AlarmReportListener implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(AlarmReportListener.class);

    @Override
    public void handleEvent(Event event) {
        String message = event.getMessage();

        if (!StringUtil.isEquals(EventTypeEnum.ALARM_REPORT.getType(), message)) {
            return;
        }

        doAlarmReport(event);
    }

    private void doAlarmReport(Event event) {
        log.debug("[{}]: {}", EventTypeEnum.ALARM_REPORT.getType(), event.getData());
    }
}
