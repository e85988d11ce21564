/*
 * Serves AGV map data from files and Redis hashes. downloadAgvMap adds the Z and H prefixes, finds
 * the latest inflated map path and, unless the caller's version already appears in it, streams the
 * file while holding one shared Redisson lock. getTrayTemplate and downloadTopologicalMap read a
 * hash whose first entry key is taken as a version and return its value only when it differs from
 * the caller's. updateAgvMap uploads files into the folder for z and h, and getMapInfo returns a
 * hash found by mapZ.
 */
package com.melrerel.rattletrap.service.impl;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.rattletrap.common.FileUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.service.AgvService;
import com.melrerel.rattletrap.slam.SlamMapHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AgvServiceImpl implements AgvService {
    private static final Logger log = LoggerFactory.getLogger(AgvServiceImpl.class);
    /**
     * A single lock name, so concurrent downloadAgvMap calls contend for the same Redisson lock.
     */
    private static final String LOCK_KEY_DOWNLOAD_AGV_MAP = "downloadAgvMap";
    @Autowired
    private RedissonClient redissonClient;

    /** 返回agv地图文件，下载过程加锁 */
    @Override
    public void downloadAgvMap(String currentVersion, HttpServletResponse response, String z, String h)
            throws Exception {
        // Blank or null values pass through unchanged; z "2" becomes "Z2".
        if (StringUtil.isNotBlank(z)) {
            z = "Z" + z;
        }
        if (StringUtil.isNotBlank(h)) {
            h = "H" + h;
        }
        String latestInflatingMapFilePath4Agv = SlamMapHelper.getLatestInflatingMapFilePath4Agv(z, h);
        // Throws NumberFormatException on a null or non-numeric version; version 0 always leads to
        // a download.
        long version = Long.parseLong(currentVersion);
        // 版本号不为0且最新地图路径包含该版本号时，无需更新
        if (0 != version && latestInflatingMapFilePath4Agv.contains(currentVersion)) {
            // A match writes an error HttpResult as JSON into the body instead of the file and
            // returns before locking.
            response.getWriter().write(JSON.toJSONString(HttpResult.error("currentVersion not need to be updated")));
            log.warn("currentVersion not need to be updated");
            return;
        }

        RLock lock = null;
        try {
            // A failure here is only logged and leaves lock null, which the next check turns into
            // an exception.
            lock = redissonClient.getLock(LOCK_KEY_DOWNLOAD_AGV_MAP);
        } catch (Exception e) {
            LoggerUtil.logError("getLock", e);
        }
        if (null == lock) {
            throw new Exception("[TRY_LOCK][ERROR]: key=" + LOCK_KEY_DOWNLOAD_AGV_MAP + " lock is null");
        } else {
            // Waits up to 2 s, and Redisson releases the lease by itself after 5 s even if the
            // download is still running; failing to acquire throws before anything is written.
            if (lock.tryLock(2, 5, TimeUnit.SECONDS)) {
                log.debug("[TRY_LOCK][SUCCESS]: key={}", LOCK_KEY_DOWNLOAD_AGV_MAP);
            } else {
                throw new Exception("[TRY_LOCK][ERROR]: key=" + LOCK_KEY_DOWNLOAD_AGV_MAP + " leaseTime=5 waitTime=2 timeUnit=seconds");
            }
        }
        try {
            FileUtil.getInstance().download(latestInflatingMapFilePath4Agv, response);
        } finally {
            // Unlocking is skipped when the lease has already expired or another thread holds the
            // lock, where unlock would throw.
            if (lock.isLocked() && lock.isHeldByCurrentThread()) {
                lock.unlock();
                log.debug("[UN_LOCK][SUCCESS]: key={}", LOCK_KEY_DOWNLOAD_AGV_MAP);
            }
        }
    }

    @Override
    public Object getTrayTemplate(String currentVersion) throws Exception {
        Map<Object, Object> map = RattletrapLettuceClient.getInstance()
                .hmget(RattletrapRedisKeyEnum.LOTHAR_TRAY_CONFIG.getValue());
        if (CollectionUtil.isEmpty(map)) {
            throw new Exception("trayTemplate is nonexistent");
        }
        // Only the first entry is used, its key taken as the version; a matching version or an
        // empty hash throws instead of returning null.
        Iterator<Map.Entry<Object, Object>> iterator = map.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Object, Object> entry = iterator.next();
            String oldCurrentVersion = String.valueOf(entry.getKey());
            if (oldCurrentVersion.equals(currentVersion)) {
                throw new Exception("trayTemplate is latest");
            }
            return entry.getValue();
        }
        return null;
    }

    @Override
    public void updateAgvMap(List<MultipartFile> files, String z, String h) throws Exception {
        if (StringUtil.isNotBlank(z)) {
            z = "Z" + z;
        }
        if (StringUtil.isNotBlank(h)) {
            h = "H" + h;
        }
        // Each file goes into the update folder for z and h; an empty list does nothing.
        for (MultipartFile file : files) {
            log.info("updateAgvMap fileName:{}", file.getName());
            FileUtil.getInstance().upload(file, SlamMapHelper.getSlmUpdateDataListFolderPath(z, h) + "/");
        }
    }

    /**
     * @return mapCurrentVersion: map，可能为null
     */
    @Override
    public Object downloadTopologicalMap(Integer mapZ, Long agvMapCurrentVersion) throws Exception {
        // Without a service id for this mapZ there is no hash to read, so it throws.
        Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(mapZ);
        if (null == tuskServiceId) {
            throw new Exception("mapZ=" + mapZ + " tuskServiceId is null");
        }
        Map<Object, Object> map = RattletrapLettuceClient.getInstance().hmget(RattletrapRedisKeyEnum.PREFIX_LOTHAR_TK_MAP.getValue() + tuskServiceId);
        Iterator<Map.Entry<Object, Object>> iterator = map.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Object, Object> entry = iterator.next();
            // A non-numeric key throws; a matching version returns null, and a null
            // agvMapCurrentVersion never matches, so the value is returned.
            Long mapCurrentVersion = Long.parseLong(entry.getKey().toString());
            if (mapCurrentVersion.equals(agvMapCurrentVersion)) {
                log.warn("mapCurrentVersion={} is equal to agvMapCurrentVersion={}", mapCurrentVersion, agvMapCurrentVersion);
                return null;
            }
            return entry.getValue();
        }
        return null;
    }

    @Override
    public Map getMapInfo(Integer mapZ) throws Exception {
        Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapZ(mapZ);
        if (null == tuskServiceId) {
            throw new Exception("mapZ=" + mapZ + " tuskServiceId is null");
        }
        // Returns the whole hash unprocessed.
        return RattletrapLettuceClient.getInstance().hmget(RattletrapRedisKeyEnum.PREFIX_LOTHAR_TK_MAP_Z.getValue() + tuskServiceId);
    }
}
