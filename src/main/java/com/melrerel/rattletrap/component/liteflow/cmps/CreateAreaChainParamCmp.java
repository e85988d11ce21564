/*
 * Builds a separate device chain for an area activity, as a LiteFlow if-node. It converts the
 * paladin_area_activity JSON from the device chain's input params into a new RattletrapDeviceChain
 * and copies selected fields into that chain's input params under snake_case keys. It then
 * resolves the device name and type from map config, first by area code and then overridden by
 * data code when one is given, and looks up the chain id for that device and area activity type.
 * The finished chain goes back into the original chain's input params as area_chain_param, and the
 * step is recorded under CMP_ID. run only returns true, and every failure path throws.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceChainConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/** 创建 areaChain
 * 创建 areaChainParam
 */
@Slf4j
@LiteflowComponent(
        id = CreateAreaChainParamCmp.CMP_ID,
        name = CreateAreaChainParamCmp.CMP_NAME
)
public class CreateAreaChainParamCmp extends NodeIfComponent {

    /**
     * CMP_ID is the LiteFlow id and the step-map key; CMP_NAME is only the display name.
     */
    public static final String CMP_ID = "createAreaChainParamCmp";
    public static final String CMP_NAME = "创建区域流程参数";

    @Override
    public boolean processIf() throws Exception {

        String chainId = getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // The if-node's branch result is run's return value, so this component always takes the
        // true branch or ends the flow with an exception.
        return Objects.requireNonNull(SpringContextUtil.getBean(CreateAreaChainParamCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> stepParam = new LinkedHashMap<>();
        // A missing key gives null and hits the explicit exception below; a value that is not a
        // fastjson JSONObject throws ClassCastException instead.
        JSONObject paladinAreaActivity = (JSONObject) deviceChain.getInputParamMap().get("paladin_area_activity");
        if (null == paladinAreaActivity) {
            throw new Exception("paladinAreaActivity is nonexistent");
        }

        stepParam.put("paladin_area_activity", paladinAreaActivity);
        newCmpStepMap.put("input_params", stepParam);
        LinkedHashMap<String, Object> stepResult = new LinkedHashMap<>();

        // 生产 areaChain areaChainParam
        RattletrapDeviceChain areaChain = (RattletrapDeviceChain) JSONObject.toJavaObject(paladinAreaActivity, RattletrapDeviceChain.class);
        // Each put below changes the new chain's own input map, and the original device chain is
        // not touched. Keys are renamed from the JSON, e.g. serviceId becomes tusk_service_id, and
        // any missing JSON field is stored as null.
        Map<String, Object> inputParamMap = areaChain.getInputParamMap();
        inputParamMap.put("robots", paladinAreaActivity.getJSONArray("robots"));
        inputParamMap.put("cmd_seq", paladinAreaActivity.getString("cmdSeq"));
        inputParamMap.put("area_code", paladinAreaActivity.getString("areaCode"));
        inputParamMap.put("data_code", paladinAreaActivity.getString("dataCode"));
        inputParamMap.put("tusk_service_id", paladinAreaActivity.getInteger("serviceId"));
        inputParamMap.put("area_activity_type", paladinAreaActivity.getString("areaActivityType"));
        // Coordinates are read with getInteger, so a missing x, y or z becomes a null entry, not
        // zero.
        inputParamMap.put("x", paladinAreaActivity.getInteger("x"));
        inputParamMap.put("y", paladinAreaActivity.getInteger("y"));
        inputParamMap.put("z", paladinAreaActivity.getInteger("z"));

        // 获得区域编码
        String areaCode = RattletrapLiteFlowHelper.getAreaCode(areaChain);
        // Area config is required: hutool's Assert.notNull throws IllegalArgumentException, with
        // areaCode filled into the {} placeholder of the message.
        MapDeviceConfig areaDeviceConfig = MapDeviceConfigHelper.getOneByArea(areaCode);
        Assert.notNull(areaDeviceConfig, "areaCode={} deviceConfig is nonexistent", areaCode);
        // 重置: 区域名、设备类型
        areaChain.setDeviceName(areaDeviceConfig.getDeviceName());
        areaChain.setDeviceType(areaDeviceConfig.getDeviceType());

        // dataCode 优先于 areaCode
        String dataCode = RattletrapLiteFlowHelper.getDataCode(areaChain);
        // Data code is optional but wins when present. For example, if area A resolves to device X
        // and data code D resolves to device Y, the area chain runs as device Y. A data code with
        // no config throws a checked Exception here, unlike the area case.
        if (StringUtil.isNotEmpty(dataCode)) {
            MapDeviceConfig dataDeviceConfig = MapDeviceConfigHelper.getOneByData(dataCode);
            if (null == dataDeviceConfig) {
                String msg = String.format("dataCode=%s deviceConfig is nonexistent", dataCode);
                throw new Exception(msg);
            }
            // 重置: 区域名、设备类型
            areaChain.setDeviceName(dataDeviceConfig.getDeviceName());
            areaChain.setDeviceType(dataDeviceConfig.getDeviceType());
        }

        // 根据设备名和区域活动类型获取 chainId
        String chainId = DeviceChainConfigHelper.getChainId(
                areaChain.getDeviceName(),
                String.valueOf(RattletrapLiteFlowHelper.getAreaActivityType(areaChain)));
        // The lookup uses the final device name, after any data-code override, together with the
        // area activity type as a string; a null or empty result aborts with both values in the
        // message.
        if (StringUtil.isEmpty(chainId)) {
            String msg = String.format("deviceName=%s areaActivityType=%s chainId is nonexistent",
                    areaChain.getDeviceName(), RattletrapLiteFlowHelper.getAreaActivityType(areaChain));
            throw new Exception(msg);
        }

        // 更新: 把 chainId 记录在 areaChain 中
        areaChain.setChainId(chainId);

        // This local chainId is the looked-up id for the new area chain and is separate from the
        // one read in processIf.
        log.debug("[AREA_CHAIN][CREATE]: areaCode={} areaChain={}", areaCode, areaChain);

        // 🔥🔥🔥 记录流程参数
        stepResult.put("area_chain_param", areaChain.toString());
        // 🔥🔥🔥 更新设备流程参数
        deviceChain.getInputParamMap().put("area_chain_param", areaChain);

        // The step record keeps only a string snapshot of the area chain, while input params hold
        // the live object, so later changes to the area chain show up only in the latter.
        newCmpStepMap.put("output_params", stepResult);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        log.debug("[AREA_CHAIN][EXECUTE]: chainId={} cmpName={} {}", areaCode, CMP_ID, newCmpStepMap);

        return true;
    }

}
