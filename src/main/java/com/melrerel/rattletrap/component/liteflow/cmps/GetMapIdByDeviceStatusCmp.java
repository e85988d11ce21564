/*
 * Reads the device_status JSON object from the chain's input parameters, takes its mapId, and
 * publishes it as map_id in two places: the input parameters, for later components, and a step
 * record stored under CMP_ID. processIf passes the request data to the shared helper check, casts
 * it to RattletrapDeviceChain and calls run on the Spring bean of this class. run either returns
 * true or throws, so the if-decision this node makes is never false.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = "getMapIdByDeviceStatusCmp", name = "根据设备状态获取mapId")
public class GetMapIdByDeviceStatusCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetMapIdByDeviceStatusCmp.class);

    public static final String CMP_ID = "getMapIdByDeviceStatusCmp";

    @Override
    public boolean processIf() throws Exception {

        String chainId = getChainId();
        Object requestData = getRequestData();

        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // requireNonNull throws NullPointerException if the bean lookup yields null. Otherwise the
        // boolean from run becomes this node's if-decision.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetMapIdByDeviceStatusCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        //构建input_params
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        //获取 device_status
        JSONObject deviceStatus = (JSONObject) deviceChain.getInputParamMap().get("device_status");

        // The cast above throws ClassCastException when device_status holds something other than a
        // JSONObject. A missing key reaches this check as null and stops the chain.
        if (null == deviceStatus) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceStatus is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }

        newInputParamsMap.put("device_status", deviceStatus);

        newCmpStepMap.put("input_params", newInputParamsMap);

        //构建output_params
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        //获取 mapId
        String mapId = deviceStatus.getString("mapId");

        // Both null and empty mapId fail here. The message embeds the whole device_status
        // serialised as JSON.
        if (StringUtil.isEmpty(mapId)) {

            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceStatus=%s mapId is nonexistent",
                    deviceChain.getChainId(), JSON.toJSONString(deviceStatus));

            throw new Exception(msg);
        }

        newOutputParamsMap.put("map_id", mapId);

        //向InputParamMap写入数据
        deviceChain.getInputParamMap().put("map_id", mapId);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        // The record ends up as {device_name, input_params:{device_status},
        // output_params:{map_id}}, keyed by CMP_ID in the step map shared along the chain.
        deviceChain.getTuskCmpStepMap().put(GetMapIdByDeviceStatusCmp.CMP_ID, newCmpStepMap);

        return true;
    }
}
