/*
 * Loads every entry of the paladin:device:activity hash into a map from device name to activity
 * JSON. That map is recorded as paladin_device_activity_map in a step record under CMP_NAME, which
 * equals the component id. The Redis client comes from the step map through the helper, using the
 * id getPaladinLettuceClientByTuskServiceIdCmp. processIf checks and casts the request data and
 * returns the result of run on the Spring bean of this class. run returns true unless an exception
 * escapes, and it writes nothing to the input parameters.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = "getPaladinDeviceActivityMapByPaladinLettuceClientCmp", name = "根据paladinRedis客户端获取设备活动")
public class GetPaladinDeviceActivityMapByPaladinLettuceClientCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetPaladinDeviceActivityMapByPaladinLettuceClientCmp.class);

    public static final String CMP_NAME = "getPaladinDeviceActivityMapByPaladinLettuceClientCmp";

    @Override
    public boolean processIf() throws Exception {

        String chainId = getChainId();
        Object requestData = getRequestData();

        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // requireNonNull throws if the bean lookup returns null, and the true from run becomes the
        // if-decision.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinDeviceActivityMapByPaladinLettuceClientCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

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

        //存储 paladinDeviceActivityMap
        Map<String, JSONObject> paladinDeviceActivityMap = new HashMap<>(10);

        // With a null client the Redis read is skipped and the step still records an empty map.
        if (null != paladinLettuceClient) {
            Map<Object, Object> map = paladinLettuceClient.hmget("paladin:device:activity");
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Each hash field name, converted with toString, becomes a key. Its value is
                // serialised and reparsed into a JSONObject.
                String deviceName = entry.getKey().toString();
                JSONObject paladinDeviceActivity = JSONObject.parseObject(JSON.toJSONString(entry.getValue()));
                paladinDeviceActivityMap.put(deviceName, paladinDeviceActivity);
            }
        }

        // The map is stored even when it is empty, for example {} after an empty hash or a null
        // client.
        newOutputParamsMap.put("paladin_device_activity_map", paladinDeviceActivityMap);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(GetPaladinDeviceActivityMapByPaladinLettuceClientCmp.CMP_NAME, newCmpStepMap);

        return true;
    }
}
