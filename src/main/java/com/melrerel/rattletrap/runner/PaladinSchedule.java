/*
 * Every 10 seconds after the previous run ends, and first 10 seconds after startup, resyncs
 * Paladin info when PaladinHelper says a sync is needed; errors are logged and the schedule
 * continues.
 */
package com.melrerel.rattletrap.runner;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.paladin.PaladinHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class PaladinSchedule {

    private static final Logger log = LoggerFactory.getLogger(PaladinSchedule.class);

    @Autowired
    private PaladinHelper paladinHelper;

    @Scheduled(fixedDelay = 10000, initialDelay = 10000)
    public void checkPaladinInfo() {
        try {
            // syncPaladinInfo runs only when syncAgain returns true.
            if (paladinHelper.syncAgain()) {
                paladinHelper.syncPaladinInfo();
            }
        } catch (Exception e) {
            LoggerUtil.logError("checkQueue", e);
        }
    }
}
