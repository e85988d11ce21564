/*
 * Acts as a LiteFlow if-node for area chains that checks whether an area has finished its current
 * command. It reads the area chain parameters nested in the device chain and the service id stored
 * with them. It then fetches the area's status from Redis through the Lettuce client registered
 * for that service. Completion means the status record's command sequence and state match the area
 * chain's cmd_seq and area activity type. Each missing prerequisite (area chain, service id,
 * client or status entry) raises an exception before anything is recorded. On success, the step
 * record is stored under CMP_ID and the result is returned.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.merlin.dto.MerlinAreaStatusDto;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备活动是否完成(区域链通用)
 *
 */
@LiteflowComponent(id = CheckAreaActivityCompletionCmp.CMP_ID, name = CheckAreaActivityCompletionCmp.CMP_NAME)
public class CheckAreaActivityCompletionCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckAreaActivityCompletionCmp.class);

    public static final String CMP_ID = "checkAreaActivityCompletionCmp";
    public static final String CMP_NAME = "区域设备活动是否执行完成";
    public static final String CMP_GROUP_NAME = "设备活动是否完成";

    public static final String REDIS_PALADIN_AREA_STATUS = "paladin:area:status";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(CheckAreaActivityCompletionCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CheckAreaActivityCompletionCmp.CMP_GROUP_NAME);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The area chain is another RattletrapDeviceChain, carried under "area_chain_param" in the
        // outer chain's input params. Every later lookup reads from it, not from the outer chain.
        RattletrapDeviceChain areaChainParam = (RattletrapDeviceChain) deviceChain.getInputParamMap().get("area_chain_param");
        if (null == areaChainParam) {
            throw new Exception("areaChainParam is nonexistent");
        }
        newInputParamsMap.put("area_chain_param", areaChainParam.toString());

        // The cast expects an Integer. It picks which Lettuce client, and so which Redis, is
        // queried.
        Integer tuskServiceId = (Integer) areaChainParam.getInputParamMap().get("tusk_service_id");
        if (null == tuskServiceId) {
            throw new Exception("tuskServiceId is nonexistent");
        }

        /** 获取区域状态 */
        PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        if (null == paladinLettuceClient) {
            String msg = String.format("tuskServiceId=%s paladinLettuceClient is nonexistent", tuskServiceId);
            throw new Exception(msg);
        }
        // The status is a hash field: key REDIS_PALADIN_AREA_STATUS, field the area code. A
        // missing field means there is no status for that area, and it fails the step.
        Object obj = paladinLettuceClient.hget(REDIS_PALADIN_AREA_STATUS, RattletrapLiteFlowHelper.getAreaCode(areaChainParam));
        if (null == obj) {
            String msg = String.format("areaCode=%s merlinAreaStatus is nonexistent", RattletrapLiteFlowHelper.getAreaCode(areaChainParam));
            throw new Exception(msg);
        }

        // The raw value is serialized to JSON and parsed back so it can be read as a
        // MerlinAreaStatusDto, whatever form hget returned it in.
        MerlinAreaStatusDto areaStatusDto = JSONObject.parseObject(JSON.toJSONString(obj), MerlinAreaStatusDto.class);

        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // Example: the area chain has cmd_seq "12" and the status has cmd_seq "12" with sts equal
        // to the activity type, so completed is true. A status still on "11", or with another sts,
        // gives false. Objects.equals treats two nulls as equal.
        String cmdSeq = (String) areaChainParam.getInputParamMap().get("cmd_seq");
        newOutputParamsMap.put("cmd_seq", cmdSeq);

        /** 判断状态是否完成 */
        boolean completed = Objects.equals(areaStatusDto.getCmd_seq(), cmdSeq)
                && Objects.equals(areaStatusDto.getSts(), RattletrapLiteFlowHelper.getAreaActivityType(areaChainParam));

        log.debug("[AREA_CHAIN][CHECK_COMPLETION]: areaCode={} completed={} ", RattletrapLiteFlowHelper.getAreaCode(areaChainParam), completed);

        newOutputParamsMap.put("area_activity_type", areaChainParam.getInputParamMap().get("area_activity_type"));
        newOutputParamsMap.put("activity_completed", completed);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The record is written only when every lookup succeeded. It replaces any earlier record
        // for this component in the chain.
        deviceChain.getTuskCmpStepMap().put(CheckAreaActivityCompletionCmp.CMP_ID, newCmpStepMap);

        log.debug("[AREA_CHAIN][EXECUTE]: chainId={} cmpName={} {}", deviceChain.getDeviceName(), CheckAreaActivityCompletionCmp.CMP_NAME, newCmpStepMap);
        return completed;
    }

}
