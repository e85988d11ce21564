/*
 * Runs three statistics jobs on a timer, each delegating to the StatHelper singleton; an exception
 * from a job propagates to Spring's scheduler.
 */
package com.melrerel.rattletrap.runner;

import com.melrerel.rattletrap.stat.StatHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class AutoStatSchedule {

    private static final Logger log = LoggerFactory.getLogger(AutoStatSchedule.class);

    /**
     * fixedRate counts from start to start: 1920000 ms is one run every 32 minutes.
     */
    @Scheduled(fixedRate = 1920000)
    public void stat4ChargeAvg() throws Exception {
        StatHelper.getInstance().stat4ChargeAvg();
    }

    /**
     * Runs every 60000 ms, that is, once a minute, as does the charging pile job.
     */
    @Scheduled(fixedRate = 60000)
    public void stat4AgvWorking() throws Exception {
        StatHelper.getInstance().stat4AgvWorking();
    }

    @Scheduled(fixedRate = 60000)
    public void stat4ChargePile() throws Exception {
        StatHelper.getInstance().stat4ChargingPile();
    }
}
