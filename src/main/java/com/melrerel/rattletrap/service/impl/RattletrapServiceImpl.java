/*
 * Spring service that keeps per-device runtime records. It saves and looks up device activities
 * and chains, resets capabilities and triggers, validates and stores triggers, and removes
 * devices. Lookups and resets branch on whether the device type is in
 * DeviceTypeEnum.AGV_DEVICE_LIST: those types go through ExecutingPaladinDeviceActivityHelper, and
 * others go through ExecutingRattletrapDeviceActivityHelper, with a LiteFlow debug run as a lookup
 * fallback. Device removal runs deleteDevice, then reset and deleteAreaActivity, then
 * deleteOfflineDeviceByServiceId, clearing listener state and fields of the Paladin hashes through
 * the PaladinLettuceClient found for each tusk service id. The injected beans are used only for
 * deletes, the trigger check and the debug run; everything else goes through static helpers.
 */
package com.melrerel.rattletrap.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.ExclusionLockHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.config.DeviceTriggerConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.DeviceTriggerHelper;
import com.melrerel.rattletrap.core.ExecutingDeviceChainHelper;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.MonitorDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.debug.DebugDeviceVo;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceHbReqListener;
import com.melrerel.rattletrap.device.listener.DeviceOamReqListener;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.melrerel.rattletrap.runner.ProtocolRunner;
import com.melrerel.rattletrap.service.RattletrapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RattletrapServiceImpl implements RattletrapService {

    private static final Logger log = LoggerFactory.getLogger(RattletrapServiceImpl.class);

    @Autowired
    private DeviceRegReqListener deviceRegReqListener;

    @Autowired
    private DeviceHbReqListener deviceHbReqListener;

    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    @Autowired
    private DeviceOamReqListener deviceOamReqListener;

    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    @Autowired
    private ExecutingRattletrapDeviceActivityHelper executingRattletrapDeviceActivityHelper;

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Autowired
    private ProtocolRunner protocolRunner;

    /**
     * Allows at most one executing activity triggered by Tusk per device name and type. If one
     * already exists, the call throws with that activity's name and stores nothing. Otherwise the
     * new activity is forced to CREATED, gets a fresh cmd_seq and is written.
     */
    @Override
    public void saveDeviceActivity(RattletrapDeviceActivity deviceActivity) throws Exception {
        String deviceName = deviceActivity.getDeviceName();
        DeviceActivity oldDeviceActivity = ExecutingRattletrapDeviceActivityHelper.getOneExecutingTriggeredByTusk(deviceName,
                deviceActivity.getDeviceType());
        if (null != oldDeviceActivity) {
            throw new Exception("deviceName=" + deviceName + " already has device activity[" + oldDeviceActivity.getName() + "]");
        }
        deviceActivity.setStatus(TaskStatusLegoEnum.CREATED.getStatus());
        // cmd_seq is the current epoch time in milliseconds as text; a clock reading of 1234 ms
        // gives "1234". Two saves in the same millisecond get equal values.
        deviceActivity.setCmd_seq(String.valueOf(DateUtil.currentMilli()));
        ExecutingRattletrapDeviceActivityHelper.update(deviceActivity);
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][UPDATE]: deviceName={} {}", deviceName, deviceActivity);
    }

    /**
     * Unlike saveDeviceActivity, this does no check for an existing chain. The status the caller
     * set is always replaced by CREATED before the write.
     */
    @Override
    public void saveDeviceChain(DeviceChain deviceChain) {
        deviceChain.setStatus(TaskStatusLegoEnum.CREATED.getStatus());
        ExecutingDeviceChainHelper.update(deviceChain);
        LogUtil.debug(deviceChain.getDeviceName(), "[DEVICE_CHAIN][UPDATE]: deviceName={} {}", deviceChain.getDeviceName(),
                deviceChain);
    }

    /**
     * AGV types are answered only from the Paladin executing helper and may return null. Other
     * types try the stored executing activity first and fall back to a LiteFlow debug run only
     * when none is stored.
     */
    @Override
    public RattletrapDeviceActivity getDeviceActivity(String deviceName, String deviceType) throws Exception {
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            return ExecutingPaladinDeviceActivityHelper
                    .getOneExecutingTriggeredByTusk(deviceName, deviceType);
        } else {
            RattletrapDeviceActivity deviceActivity = ExecutingRattletrapDeviceActivityHelper.
                    getOneExecutingTriggeredByTusk(deviceName, deviceType);
            if (null != deviceActivity) {
                return deviceActivity;
            }
            // The debug run gets a chain that carries only the device name and type.
            RattletrapDeviceChain chainParam = new RattletrapDeviceChain();
            chainParam.setDeviceName(deviceName);
            chainParam.setDeviceType(deviceType);
            DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugDeviceAreaActivityBusiness(chainParam);
            if (null == debugDeviceVo) {
                return null;
            }
            // Returns the activity of the first component whose id is exactly "getDeviceActivity"
            // and whose activity is non-null. With no such component, the loop ends and the method
            // returns null.
            for (DebugDeviceVo.Cmp cmp : debugDeviceVo.getCmps()) {
                if (StringUtil.isNotEquals("getDeviceActivity", cmp.getId())) {
                    continue;
                }
                if (null == cmp.getDeviceActivity()) {
                    continue;
                }
                return cmp.getDeviceActivity();
            }
        }
        return null;
    }

    /**
     * The TuskRedissonLock annotation is given the prefix "rattletrap:device:monitor:activity:"
     * and key1 "#deviceName", which is the deviceName argument of this call.
     */
    @Override
    @TuskRedissonLock(prefixKey = "rattletrap:device:monitor:activity:", key1 = "#deviceName")
    public void resetCapability(String deviceName, String deviceType, String capability) throws Exception {
        RattletrapDeviceActivity
                rattletrapDeviceActivity = MonitorDeviceActivityHelper.getOne(deviceName, deviceType, capability);
        // With no monitor record there is nothing to reset, yet the same success line is logged,
        // so callers cannot tell the two cases apart.
        if (null == rattletrapDeviceActivity) {
            LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][RESET][CAPABILITY][SUCCESS]: deviceName={} capability={}",
                    deviceName, capability);
            return;
        }
        // The capability is set to false rather than removed from the map. The record is then
        // written back along with the capability name.
        rattletrapDeviceActivity.getCapabilities().put(capability, false);
        MonitorDeviceActivityHelper.update(rattletrapDeviceActivity, capability);
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][RESET][CAPABILITY][SUCCESS]: deviceName={} capability={}",
                deviceName, capability);
    }

    @TuskRedissonLock(prefixKey = "deviceStatus")
    @Override
    public void deleteDevice(String deviceName, String deviceType) throws Exception {

        boolean offlineDeviceStatus4Rattletrap = false;
        List<String> deviceTypeList = new ArrayList<String>();
        // An empty type widens the offline-status search to every AGV type.
        if (StringUtil.isEmpty(deviceType)) {
            deviceTypeList.addAll(DeviceTypeEnum.AGV_DEVICE_LIST);
        } else {
            deviceTypeList.add(deviceType);
        }

        // When an offline status is found, its stored deviceType replaces the argument. All later
        // calls on this path use that type, which matters when the caller passed an empty one.
        JSONObject deviceStatus = DeviceStatusReqListener.getOfflineDeviceStatus(deviceName, deviceTypeList);
        if (null != deviceStatus) {
            offlineDeviceStatus4Rattletrap = true;
            deviceType = deviceStatus.getString("deviceType");
        }

        // Local path order: reset the activity first, then clear each of the five listeners, then
        // run per-service cleanup over every status the Tusk service lists for the name, not only
        // offline ones.
        if (offlineDeviceStatus4Rattletrap) {
            reset(deviceName, deviceType);

            deviceRegReqListener.delete(deviceName, deviceType);
            deviceHbReqListener.delete(deviceName, deviceType);
            deviceStatusReqListener.delete(deviceName, deviceType);
            deviceAlarmReqListener.delete(deviceName, deviceType);
            deviceOamReqListener.delete(deviceName, deviceType);

            List<JSONObject> deviceStatusList = DeviceStatusReqListener.getDeviceStatusListFromTuskService(deviceName);
            deleteOfflineDeviceByServiceId(deviceName, deviceStatusList);
        } else {
            // Without a local offline status, only the offline statuses listed by the Tusk service
            // are cleaned up. An empty or missing list is an error rather than a no-op.
            List<JSONObject> offlineDeviceStatusList =
                    DeviceStatusReqListener.getOfflineDeviceStatusListFromTuskService(deviceName);
            if (CollectionUtil.isEmpty(offlineDeviceStatusList)) {
                throw new Exception("deviceName=" + deviceName + " deviceType=" + deviceType + " not found offline device");
            }
            deleteOfflineDeviceByServiceId(deviceName, offlineDeviceStatusList);
        }
    }

    @Override
    public Map getRobotInfo() {
        // Same lookup as getChargeInfo but over the AGV types, passed as an array.
        return DeviceStatusReqListener.getMap(DeviceTypeEnum.AGV_DEVICE_LIST.toArray(new String[0]));
    }

    @Override
    public Map getChargeInfo() {
        return DeviceStatusReqListener.getMap(DeviceTypeEnum.CHARGING_DEVICE_LIST.toArray(new String[0]));
    }

    @Override
    public void resetDeviceTrigger(String deviceName, String deviceType, String triggerId) {
        // A missing trigger makes this a silent no-op. Delete and log run only when the trigger
        // exists.
        JSONObject oldDeviceTrigger = DeviceTriggerHelper.getOne(deviceName, deviceType, triggerId);
        if (oldDeviceTrigger == null) {
            return;
        }
        DeviceTriggerHelper.delete(deviceName, deviceType, triggerId);
        LogUtil.debug(deviceName, "[DEVICE_TRIGGER][RESET]: deviceName={} deviceType={} triggerId={}", deviceName,
                deviceType, triggerId);
    }

    @Override
    public void optDeviceTrigger(DeviceTrigger deviceTrigger) throws Exception {
        // The device must already have a DeviceConfig; otherwise the assertion fails before any
        // validation or write.
        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType());
        Assert.notNull(deviceConfig, "[DEVICE_TRIGGER][OPT]: deviceName={} deviceType={} not found",
                deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType());
        // The single trigger is checked against the device config before the write, so a trigger
        // that fails the check is never stored. The write goes through DeviceTriggerConfigHelper,
        // not the DeviceTriggerHelper that resetDeviceTrigger reads and deletes from.
        protocolRunner.checkDeviceTriggerConfig(deviceConfig, Collections.singletonList(deviceTrigger));
        DeviceTriggerConfigHelper.update(deviceTrigger);
        LogUtil.debug(deviceTrigger.getDeviceName(), "[DEVICE_TRIGGER][UPDATE]: deviceName={} deviceType={} triggerId={}",
                deviceConfig.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger);
    }

    /**
     * Each status entry supplies its own tuskServiceId and deviceType, so entries for one device
     * name can clean up several services and types.
     */
    private void deleteOfflineDeviceByServiceId(String deviceName, List<JSONObject> offlineDeviceStatusList) throws Exception {
        for (JSONObject offlineDeviceStatus : offlineDeviceStatusList) {
            Integer tuskServiceId = offlineDeviceStatus.getInteger("tuskServiceId");
            // Entries without a tuskServiceId are skipped without error.
            if (null == tuskServiceId) {
                continue;
            }
            String deviceType = offlineDeviceStatus.getString("deviceType");
            // The status row is removed before the Paladin client lookup. If the client is
            // missing, the exception comes after this entry's row is gone, and later entries are
            // left unprocessed.
            deviceStatusReqListener.deleteByServiceId(deviceName, deviceType, tuskServiceId);
            LogUtil.debug(deviceName, "[DEVICE_STATUS][DELETE][SUCCESS]: tuskServiceId={} deviceName={} {}",
                    tuskServiceId, deviceName, offlineDeviceStatus);
            PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
            if (null == paladinLettuceClient) {
                throw new Exception("deviceName=" + deviceName + " deviceType=" + deviceType + " Paladin not found");
            }
            // Removes the device's field from both Paladin hashes, then deletes the executing
            // Paladin activity for this entry's type.
            paladinLettuceClient.hdel("paladin:device:status", deviceName);
            paladinLettuceClient.hdel("paladin:device:activity", deviceName);
            ExecutingPaladinDeviceActivityHelper.delete(deviceName, deviceType, deviceName);
            LogUtil.debug(deviceName, "[PALADIN_DEVICE_STATUS][DELETE]: deviceName={} deviceType={}", deviceName, deviceType);
            LogUtil.debug(deviceName, "[PALADIN_DEVICE_ACTIVITY][DELETE]: deviceName={} deviceType={}", deviceName, deviceType);
        }
    }


    @Override
    public void reset(String deviceName, String deviceType) {
        // AGV types are cleared only on the Paladin side. Other types clear area activity first,
        // then the executing activity if one exists.
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            ExecutingPaladinDeviceActivityHelper.deleteFromPaladin(deviceName, deviceType);
        } else {
            deleteAreaActivity(deviceName, deviceType);
            DeviceActivity oldDeviceActivity = ExecutingRattletrapDeviceActivityHelper.
                    getOneExecutingTriggeredByTusk(deviceName, deviceType);
            if (null == oldDeviceActivity) {
                return;
            }
            // The delete is keyed by the uid of the activity just found, so only that activity is
            // targeted.
            executingRattletrapDeviceActivityHelper.deleteByDeviceNameAndDeviceType(deviceName, oldDeviceActivity.uid, deviceType);
            LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][RESET]: deviceName={} {}", deviceName, oldDeviceActivity);
        }
    }

    /**
     * 删除设备占用区域活动
     */
    private void deleteAreaActivity(String deviceName, String deviceType) {
        // The device is matched by exact name in both the area list and the data list, taking the
        // first match in each. It may appear in one list, both or neither.
        List<MapDeviceConfig> areaDeviceConfigList = MapDeviceConfigHelper.getAreaDeviceConfigList();
        MapDeviceConfig areaDeviceConfig = areaDeviceConfigList.stream()
                .filter(mapDeviceConfig -> mapDeviceConfig.getDeviceName().equals(deviceName))
                .findFirst().orElse(null);

        List<MapDeviceConfig> dataDeviceConfigList = MapDeviceConfigHelper.getDataDeviceConfigList();
        MapDeviceConfig dataDeviceConfig = dataDeviceConfigList.stream()
                .filter(mapDeviceConfig -> mapDeviceConfig.getDeviceName().equals(deviceName))
                .findFirst().orElse(null);

        // Each bail-out below logs a warning and returns with nothing deleted. Each step needs the
        // one before it: config, then map id, then tusk service id, then client.
        if (null == areaDeviceConfig && null == dataDeviceConfig) {
            log.warn("can not found deviceConfig");
            return;
        }

        DeviceConfig deviceConfig = DeviceConfigHelper.getOne(deviceName, deviceType);
        if (null == deviceConfig) {
            log.warn("can not found deviceConfig");
            return;
        }

        Integer tuskServiceId = PaladinHelper.getTuskServiceIdByMapId(deviceConfig.getMapId());
        if (null == tuskServiceId) {
            log.warn("can not found tuskServiceId");
            return;
        }

        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        if (null == paladinLettuceClient) {
            log.warn("can not found paladinLettuceClient");
            return;
        }

        // Only an area config also releases the exclusion lock before its hash field is removed. A
        // data config clears just its field. Both delete by config code, so an area code "A1"
        // removes field "A1" from "paladin:area:activity".
        if (null != areaDeviceConfig) {
            ExclusionLockHelper.removeLock(deviceName, deviceType);
            paladinLettuceClient.hdel("paladin:area:activity", areaDeviceConfig.getCode());
            LogUtil.debug(deviceName, "[AREA_ACTIVITY][RESET]: deviceName={} {}", deviceName, areaDeviceConfig);
        }

        if (null != dataDeviceConfig) {
            paladinLettuceClient.hdel("paladin:area:activity", dataDeviceConfig.getCode());
            LogUtil.debug(deviceName, "[AREA_ACTIVITY][RESET]: deviceName={} {}", deviceName, dataDeviceConfig);
        }
    }
}
