/*
 * Keeps per-device exclusion locks in Redis, one hash per device type with the device name as the
 * field. Each value holds the lock time and the devices it excludes. updateLock writes or
 * refreshes an entry, ownLock checks whether a recent lock held by another device blocks a device,
 * and removeLock deletes the entry. All shared state lives in Redis plus the static lock timeout.
 */
package com.melrerel.rattletrap.component.liteflow.helper;

import com.alibaba.fastjson2.JSON;
import com.melrerel.common.core.date.DateUnit;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ExclusionLockHelper {

    private static final Logger log = LoggerFactory.getLogger(ExclusionLockHelper.class);

    public static final String KEY = "rattletrap:device:exclusion:";

    public static Integer exclusionLockTime = 60;

    /**
     * Spring calls this setter on the bean to copy the configured value into the static field, so
     * static callers see the default 60 until the bean is created.
     */
    @Value("${exclusion.lockTime:60}")
    public void setExclusionLockTime(Integer exclusionTime) {
        ExclusionLockHelper.exclusionLockTime = exclusionTime;
    }

    public static void updateLock(String deviceName, String deviceType, List<String> exclusionDevices) {
        RattletrapLettuceClient.getInstance().hset(KEY + deviceType,
                deviceName, new ExclusionLock(new Date(), exclusionDevices));
    }

    public static Map<Object, Object> getMap(String deviceType) {
        return RattletrapLettuceClient.getInstance().hmget(KEY + deviceType);
    }

    public static boolean ownLock(String deviceName, String deviceType) {
        Map<Object, Object> map = ExclusionLockHelper.getMap(deviceType);
        // A device that already has its own entry is allowed without checking the other locks.
        if (null == map || map.containsKey(deviceName)) {
            return true;
        }
        Date now = new Date();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // The JSON round trip turns whatever form the client returns for a hash value into an
            // ExclusionLock.
            ExclusionLock lock = JSON.parseObject(JSON.toJSONString(entry.getValue()), ExclusionLock.class);
            // Locks older than the timeout are ignored: with the default 60, a lock set 65 seconds
            // ago is skipped, while one set exactly 60 seconds ago still blocks.
            if (DateUtil.between(lock.getDate(), now, DateUnit.SECOND) > exclusionLockTime) {
                continue;
            }
            List<String> exclusionDevices = lock.getExclusionDevices();
            if (exclusionDevices.contains(deviceName)) {
                return false;
            }
        }
        return true;
    }

    public static void removeLock(String deviceName, String deviceType) {
        RattletrapLettuceClient.getInstance().hdel(KEY + deviceType, deviceName);
    }

    @Data
    public static class ExclusionLock {

        /**
         * 添加锁的时间
         */
        private Date date;

        /**
         * 互斥设备
         */
        private List<String> exclusionDevices;

        public ExclusionLock() {
        }

        public ExclusionLock(Date date, List<String> exclusionDevices) {
            this.date = date;
            this.exclusionDevices = exclusionDevices;
        }
    }
}
