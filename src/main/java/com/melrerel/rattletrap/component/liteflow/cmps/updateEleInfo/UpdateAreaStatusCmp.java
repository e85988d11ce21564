/*
 * Updates the cached status of each area tied to an elevator inside a LiteFlow chain. process
 * checks the chain and calls run on the bean fetched from the Spring context rather than on this
 * instance, and run does the same for updateAreaStatus, so any proxy around the bean applies to
 * those calls. run records a step entry in the chain's shared step map and takes the device config
 * from getEleStatusCmp's output. updateAreaStatus reads the area map, elevator mode, floor and
 * client from earlier components' outputs, so those components must have run first. For each area
 * it then merges mode, floorZ and elevatorMode into the status held in "paladin:area:status" and
 * writes it back.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.updateEleInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.map.dto.MapAreaDto;
import com.melrerel.common.merlin.dto.MerlinAreaStatusDto;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = UpdateAreaStatusCmp.CMP_NAME, name = "更新区域状态")
public class UpdateAreaStatusCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(UpdateAreaStatusCmp.class);
    /**
     * Serves both as the LiteFlow component id and as the key of this component's entry in the
     * chain's step map.
     */
    public static final String CMP_NAME = "updateAreaStatusCmp";


    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        RattletrapDeviceChain deviceChain = this.getRequestData();
        //校验chain
        RattletrapLiteFlowHelper.checkRequestData(chainId, deviceChain);
        // If the context returns no bean, requireNonNull throws a NullPointerException before any
        // work is done.
        Objects.requireNonNull(SpringContextUtil.getBean(UpdateAreaStatusCmp.class)).run(deviceChain);

    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        //组件初始化返回集合
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // The entry is registered before the update runs, so if a later step throws, the inputs
        // recorded so far stay visible in the chain.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        //1读取上游产生的param往下游组件传递
        DeviceConfig deviceConfig = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getEleStatusCmp", "device_config");
        newInputParamsMap.put("device_config", deviceConfig);
        // A missing device_config upstream causes a NullPointerException here.
        String deviceId = deviceConfig.getDeviceId();
        Objects.requireNonNull(SpringContextUtil.getBean(UpdateAreaStatusCmp.class))
                .updateAreaStatus(deviceId, deviceChain, newInputParamsMap, newOutputParamsMap);
        return true;
    }

    /**
     * The lock annotation is given the prefix area_status_update_lock and the deviceId argument as
     * its key.
     */
    @TuskRedissonLock(prefixKey = "area_status_update_lock", key1 = "#deviceId")
    public void updateAreaStatus(String deviceId, RattletrapDeviceChain deviceChain, Map<String, Object> newInputParamsMap, Map<String, Object> newOutputParamsMap) throws Exception {
        //读取输入参数
        Map<String, MapDeviceConfig> deviceNameAndAreaMap = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getElevatorAreaCmp", "ele_name_area_config_map");
        String elevatorMode = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getElevatorModeCmp", "ele_mode");
        Integer eleFloorZ = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getElevatorFloorCmp", "ele_floor_z");

        newInputParamsMap.put("ele_floor_z", eleFloorZ);
        newInputParamsMap.put("ele_mode", elevatorMode);


        Integer floorZ = null;
        PaladinLettuceClient paladinLettuceClient = RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getPaladinLettuceClientByMapZCmp", "paladin_lettuce_client");
        // A floor of -1 means the elevator's floor is unknown, so the z is looked up in the cached
        // area statuses instead. A null floor does not equal -1, so floorZ stays null and becomes
        // -1 below.
        if (!ObjectUtil.equals(-1, eleFloorZ)) {
            floorZ = eleFloorZ;
        } else {
            //尝试从区域状态里获取
            floorZ = getZFromAreaStatus(deviceNameAndAreaMap, paladinLettuceClient);
        }

        // Reached when no cached area has a z, or when the upstream floor was null.
        if (ObjectUtil.isNull(floorZ)) {
            //兜底, 当前在-1层
            floorZ = -1;
        }

        List<JSONObject> merlinAreaStatusDtoList = new ArrayList<>();

        for (MapDeviceConfig mapDeviceConfig : deviceNameAndAreaMap.values()) {
            Integer mod;
            // With no elevator mode, each area's mode comes from its lothar:map_area record, and
            // MERLIN_CONTROLLABLE is used when that record has no mode. The Assert fails if the
            // area has no record.
            if (StringUtil.isEmpty(elevatorMode)) {
                Object mapAreaObj = paladinLettuceClient.hget("lothar:map_area", mapDeviceConfig.getCode());
                Assert.notNull(mapAreaObj, "[MAP_AREA]: mapAreaObj=null");
                MapAreaDto mapArea = JSON.parseObject(JSON.toJSONString(mapAreaObj), MapAreaDto.class);
                //使用map_area的模式
                mod = ObjectUtil.isNotNull(mapArea.getMode()) ? mapArea.getMode() : MerlinAreaStatusDto.Mode.MERLIN_CONTROLLABLE.getValue();
            } else {
                // "AGV" gives MERLIN_CONTROLLABLE, and any other non-empty mode gives
                // ALWAYS_IMPASSABLE.
                mod = "AGV".equals(elevatorMode) ? MerlinAreaStatusDto.Mode.MERLIN_CONTROLLABLE.getValue() : MerlinAreaStatusDto.Mode.ALWAYS_IMPASSABLE.getValue();
            }

            Object areaStatusObj = paladinLettuceClient.hget("paladin:area:status", mapDeviceConfig.getCode());
            // A missing status starts from an empty MerlinAreaStatusDto. Round-tripping through
            // JSON gives a mutable JSONObject, so existing fields are kept and only the three
            // below are overwritten.
            JSONObject merlinAreaStatusDto = JSONObject.parseObject(JSONObject.toJSONString(Objects.requireNonNullElse(areaStatusObj, new MerlinAreaStatusDto())));
            merlinAreaStatusDto.put("mode", mod);
            merlinAreaStatusDto.put("floorZ", floorZ);
            merlinAreaStatusDto.put("elevatorMode", elevatorMode);
            // Each area is written back inside the loop, so if a later area fails, the earlier
            // areas are already updated.
            paladinLettuceClient.hset("paladin:area:status", mapDeviceConfig.getCode(), merlinAreaStatusDto);
            log.debug("[MERLIN_AREA_STATUS][UPDATE]: areaCode={} {}", mapDeviceConfig.getCode(), merlinAreaStatusDto);

            merlinAreaStatusDtoList.add(merlinAreaStatusDto);
        }
        // The list order follows the iteration order of the area map's values.
        newOutputParamsMap.put("merlin_area_status", merlinAreaStatusDtoList);
    }

    /**
     * Returns the z of the first area, in map iteration order, that has a cached status with a
     * non-null z. Areas without a cache entry are skipped, and an empty map or no match yields
     * null.
     */
    private static Integer getZFromAreaStatus(Map<String, MapDeviceConfig> deviceNameAndAreaMap, PaladinLettuceClient paladinLettuceClient) {
        Integer z = null;
        for (MapDeviceConfig value : deviceNameAndAreaMap.values()) {
            String areaCode = value.getCode();
            Object areaStatusObj = paladinLettuceClient.hget("paladin:area:status", areaCode);
            MerlinAreaStatusDto merlinAreaStatusDto;
            if (ObjectUtil.isNull(areaStatusObj)) {
                //paladin:area:status没有缓存数据
                continue;
            } else {
                merlinAreaStatusDto = JSON.parseObject(JSON.toJSONString(areaStatusObj), MerlinAreaStatusDto.class);
            }

            if (merlinAreaStatusDto.getZ() != null) {
                z = merlinAreaStatusDto.getZ();
                break;
            }
        }
        return z;
    }
}
