/*
 * Fetches the activity for this chain's device from the paladin:device:activity hash and records
 * it as paladin_device_activity in a step record under CMP_ID. The device name comes from
 * getDeviceName on the chain, not from an input parameter, and a device without an entry fails the
 * chain. The Redis client comes from the step map through the helper, using the id
 * getPaladinLettuceClientByTuskServiceIdCmp. process checks and casts the request data and runs
 * the work on the Spring bean of this class. The result is not copied into the input parameters,
 * so later components read it from the step map.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = "getPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp", name = "根据paladinRedis客户端和机器人获取设备活动")
public class GetPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(GetPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp.class);

    public static final String CMP_ID = "getPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp";

    public static final String REDIS_PALADIN_DEVICE_ACTIVITY = "paladin:device:activity";

    @Override
    public void process() throws Exception {

        String chainId = getChainId();
        Object requestData = getRequestData();

        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // requireNonNull throws if the bean lookup returns null.
        Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        //构建input_params
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        //获取 paladinLettuceClient
        PaladinLettuceClient paladinLettuceClient = RattletrapLiteFlowHelper.getPaladinLettuceClient(
                deviceChain.getChainId(), "getPaladinLettuceClientByTuskServiceIdCmp", deviceChain.getTuskCmpStepMap());

        newInputParamsMap.put("paladin_lettuce_client", paladinLettuceClient);

        newCmpStepMap.put("input_params", newInputParamsMap);

        //构建output_params
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // Reads only the single hash field named after the device, not the whole hash.
        Object obj = paladinLettuceClient.hget(GetPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp.REDIS_PALADIN_DEVICE_ACTIVITY,
                deviceChain.getDeviceName());
        // A missing field ends the chain with an exception naming the device, and no step record
        // is stored.
        if (null == obj) {

            String msg = String.format("设备%s没有设备活动", deviceChain.getDeviceName());
            throw new Exception(msg);
        }

        // Serialising and reparsing converts the stored value to a JSONObject regardless of its
        // type.
        JSONObject paladinDeviceActivity = JSONObject.parseObject(JSON.toJSONString(obj));

        newOutputParamsMap.put("paladin_device_activity", paladinDeviceActivity);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(GetPaladinDeviceActivityByPaladinLettuceClientAndRobotCmp.CMP_ID, newCmpStepMap);
    }
}
