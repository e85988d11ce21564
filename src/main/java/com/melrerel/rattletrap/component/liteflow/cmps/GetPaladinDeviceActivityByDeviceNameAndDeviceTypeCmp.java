/*
 * Looks up one device's activity in the paladin:device:activity hash and records it as
 * device_activity in a step record under CMP_NAME. device_name and device_type are both required
 * from the input parameters, but only device_name keys the lookup; device_type is just recorded
 * among the inputs. Nothing is written back to the input parameters, so later steps reach the
 * result through the step map. processIf checks the request data and returns run's result from the
 * Spring bean of this class, which is true unless an exception is thrown.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = "getPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp", name = "根据设备名称和设备类型获取设备活动")
public class GetPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp.class);

    public static final String CMP_NAME = "getPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp";

    @Override
    public boolean processIf() throws Exception {

        String chainId = getChainId();
        Object requestData = getRequestData();

        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        //构建input_params
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        //获取 deviceName
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        // Objects.toString maps a missing or null device_name to "", so absent and empty values
        // both fail here.
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("deviceName is nonexistent");
        }
        newInputParamsMap.put("device_name", deviceName);

        //获取 deviceType
        String deviceType = Objects.toString(deviceChain.getInputParamMap().get("device_type"), "");
        // The same presence rule applies to device_type.
        if (StringUtil.isEmpty(deviceType)) {
            throw new Exception("deviceType is nonexistent");
        }
        newInputParamsMap.put("device_type", deviceType);

        //获取 paladinLettuceClient
        PaladinLettuceClient paladinLettuceClient = RattletrapLiteFlowHelper.getPaladinLettuceClient(
                deviceChain.getChainId(), "getPaladinLettuceClientByTuskServiceIdCmp", deviceChain.getTuskCmpStepMap());

        newInputParamsMap.put("paladin_lettuce_client", paladinLettuceClient);

        newCmpStepMap.put("input_params", newInputParamsMap);

        //构建output_params
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        //存储 deviceActivity
        JSONObject deviceActivity = new JSONObject();

        // A missing hash field is not an error: deviceActivity stays the empty JSONObject created
        // above, so consumers get {} rather than null.
        Object obj = paladinLettuceClient.hget("paladin:device:activity", deviceName);
        if (null != obj) {
            // Serialising and reparsing turns the stored value, whatever its type, into a
            // JSONObject.
            deviceActivity = JSON.parseObject(JSON.toJSONString(obj));
        }

        newOutputParamsMap.put("device_activity", deviceActivity);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        // CMP_NAME holds the same string as the component id, so the record is keyed by the id
        // like the records other components store.
        deviceChain.getTuskCmpStepMap().put(GetPaladinDeviceActivityByDeviceNameAndDeviceTypeCmp.CMP_NAME, newCmpStepMap);

        return true;
    }
}
