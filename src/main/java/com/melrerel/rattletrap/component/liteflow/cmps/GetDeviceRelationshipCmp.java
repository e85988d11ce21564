/*
 * Decides whether a device has mutually exclusive partner devices, using the exclusion_door init
 * parameter. processIf validates the request data and calls run on the Spring bean of this class.
 * run takes the device name from the nested area_chain_param chain rather than the outer chain and
 * asks getExclusionDoors for the partners. It records them as exclusion_devices in the outer
 * chain's step map and returns whether the list is non-empty, so the IF node branches on that.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = GetDeviceRelationshipCmp.CMP_ID, name = "获取设备间的关系")
public class GetDeviceRelationshipCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetDeviceRelationshipCmp.class);

    public static final String CMP_ID = "getDeviceRelationshipCmp";

    public static final String CMP_NAME = "获取设备间的关系";

    public static final String CMP_DESCRIPTION = "描述";


    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects
                .requireNonNull(SpringContextUtil.getBean(GetDeviceRelationshipCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    @SuppressWarnings("all")
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        //变量步骤Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        //入参
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // area_chain_param must hold a RattletrapDeviceChain; only its toString form goes into the
        // step record.
        RattletrapDeviceChain areaChainParam = (RattletrapDeviceChain) deviceChain.getInputParamMap().get("area_chain_param");
        if (null == areaChainParam) {
            throw new Exception("areaChainParam is nonexistent");
        }
        newInputParamsMap.put("area_chain_param", areaChainParam.toString());
        newCmpStepMap.put("input_params", newInputParamsMap);
        //出参
        String deviceName = areaChainParam.getDeviceName();
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        List<String> exclusionDevices = getExclusionDoors(deviceName);
        LogUtil.trace(deviceName, "[GET_DEVICE_RELATIONSHIP][EXCLUSION_DEVICES]: deviceName={} exclusionDevices={}", deviceName, exclusionDevices);
        newOutputParamsMap.put("exclusion_devices", exclusionDevices);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        //输出当前链路每个组件的入参与出参
        deviceChain.getTuskCmpStepMap().put(GetDeviceRelationshipCmp.CMP_ID, newCmpStepMap);
        log.debug("[AREA_CHAIN][EXECUTE]: chainId={} cmpName={} {}", deviceChain.getDeviceName(), GetDeviceRelationshipCmp.CMP_NAME, newCmpStepMap);

        // getExclusionDoors can return null as well as an empty list; the branch result follows
        // what CollectionUtil.isEmpty reports for either.
        return !CollectionUtil.isEmpty(exclusionDevices);
    }

    /**
     * 从参数exclusion_door(以","分组, 组内以"&"连接)中取出与该设备互斥的其他设备
     */
    private List<String> getExclusionDoors(String deviceName) {
        // Returns null when the parameter is unset or its text does not contain the name at all.
        // Example: with exclusion_door "D1&D2,D3&D4&D5" and name "D4", the groups are "D1&D2" and
        // "D3&D4&D5"; only the second contains D4 as a whole element, giving [D3, D5].
        Object exclusionDoor = RattletrapInitHelper.getParam("exclusion_door");
        if (null == exclusionDoor) {
            return null;
        }
        String exclusionDoorStr = String.valueOf(exclusionDoor);
        // This is a substring test, so "D1" passes against "D10&D2"; the exact element check below
        // then matches no group, and an empty list is returned instead of null.
        if (!exclusionDoorStr.contains(deviceName)) {
            return null;
        }
        String[] exclusionDoors = exclusionDoorStr.split(",");
        List<String> exclusionDeviceList = new ArrayList<String>();
        // The loop does not stop at a match, so when the name appears in several groups only the
        // last matching group's partners are returned.
        for (String door : exclusionDoors) {
            if (Arrays.asList(door.split("&")).contains(deviceName)) {
                exclusionDeviceList = Arrays.stream(door.split("&")).collect(Collectors.toList());
                // remove drops only the first occurrence of the name within the group.
                exclusionDeviceList.remove(deviceName);
            }
        }
        return exclusionDeviceList;
    }
}
