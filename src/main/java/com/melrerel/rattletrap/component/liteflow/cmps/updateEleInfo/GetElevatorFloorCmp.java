/*
 * Works out which map z value the elevator car currently stands on and publishes it as
 * ele_floor_z. It reads device_status from getEleStatusCmp and the client from
 * getPaladinLettuceClientByMapZCmp, so both must run first on the chain. The z value is resolved
 * only while the car is stopped; otherwise, or when no map entry has the car's floor, the output
 * is -1.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.updateEleInfo;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description: 获取电梯楼层
 */
@Slf4j
@LiteflowComponent(id = GetElevatorFloorCmp.CMP_NAME, name = "获取电梯楼层")
public class GetElevatorFloorCmp extends NodeIfComponent {

    public static final String CMP_NAME = "getElevatorFloorCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;
        return Objects.requireNonNull(SpringContextUtil.getBean(GetElevatorFloorCmp.class)).run(deviceChain);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        JSONObject deviceStatus = (JSONObject) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                , GetEleStatusCmp.CMP_NAME, "device_status");
        PaladinLettuceClient paladinLettuceClient = (PaladinLettuceClient) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain
                , GetPaladinLettuceClientByMapZCmp.CMP_NAME, "paladin_lettuce_client");
        // -1 is what downstream readers get while the car moves or when the floor has no match.
        Integer eleFloorZ = -1;
        String movingDirection = deviceStatus.getString("moving_direction");
        // Both "STATIC" and "0" count as stopped; any other direction, including a missing one,
        // keeps -1.
        if (ObjectUtil.equals("STATIC", movingDirection) || ObjectUtil.equals("0", movingDirection)) {
            Integer curFloor = deviceStatus.getInteger("cur_floor");
            Map<Object, Object> map = paladinLettuceClient.hmget("map_info");
            // Inverts the hash so each floor read from a field's value points to that field name;
            // values are serialized and reparsed so string and object forms both yield a
            // JSONObject. Two fields with the same floor make toMap throw IllegalStateException.
            Map<Integer, Object> floorAndZMap = map.entrySet()
                    .stream()
                    .collect(Collectors.toMap(e -> JSONObject.parseObject(JSONObject.toJSONString(e.getValue())).getInteger("floor"), e -> e.getKey())
                    );
            Object o4 = floorAndZMap.get(curFloor);
            if (ObjectUtil.isNotNull(o4)) {
                // Example: map_info {"3": {"floor": 2}} with cur_floor 2 gives floorAndZMap {2:
                // "3"}, so eleFloorZ becomes 3; a field name that is not an integer throws
                // NumberFormatException.
                eleFloorZ = Integer.valueOf(o4.toString());
            }
        }
        newOutputParamsMap.put("ele_floor_z", eleFloorZ);
        return true;
    }
}
