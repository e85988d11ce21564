/*
 * Reads the stored command status of the chain's device from the Redis hash
 * "paladin:device_cmd_sts_update" and records it as device_cmd_sts; when it returns, the if-node
 * yields true. processIf checks the request data and calls run on the Spring-managed bean of this
 * class. run requires device_name in the chain's input param map. It takes the Redis client
 * through the helper from the step entry "getPaladinLettuceClientByTuskServiceIdCmp", so that step
 * must run earlier in the same chain. When the hash has no field for the device, the output is an
 * empty JSONObject.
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
import lombok.extern.slf4j.Slf4j;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * 获取redis中的deviceCmdSts
 */
@Slf4j
@LiteflowComponent(id = GetDeviceCmdStatusCmp.CMP_NAME, name = "获取设备指令状态")
public class GetDeviceCmdStatusCmp extends NodeIfComponent {
    /**
     * cmp name
     */
    public static final String CMP_NAME = "getDeviceCmdStatusCmp";

    /**
     * process
     *
     * @return true / false
     */
    @Override
    public boolean processIf() throws Exception {
        // 当前chain ID
        String chainId = this.getChainId();

        // 每个组件里面有一个this.getRequestData()
        Object requestData = this.getRequestData();

        // 校验数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 调run
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceCmdStatusCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain deviceChain
     * @return true / false
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 一, 封装输入输出参数
        // 创建设备活动map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 将设备名称放入设备活动map
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 创建输入参数map
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 二 获取输入参数
        // 从chain中取出设备名称
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        // A missing or empty name throws before anything is stored under CMP_NAME.
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("deviceName is nonexistent");
        }

        // 将设备名称放入输入参数map
        newInputParamsMap.put("device_name", deviceName);

        // The helper reads the client from the earlier step's record in the shared step map; the
        // client is also copied into this step's inputs.
        PaladinLettuceClient paladinLettuceClient = RattletrapLiteFlowHelper.
                getPaladinLettuceClient(deviceChain.getChainId(),
                        "getPaladinLettuceClientByTuskServiceIdCmp", deviceChain.getTuskCmpStepMap());

        // 将paladinLettuceClient回放
        newInputParamsMap.put("paladin_lettuce_client", paladinLettuceClient);

        // 将输入参数放入设备活动map
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 创建输出参数map
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 三 处理逻辑
        // 取出设备名称对应的deviceCmdSts
        JSONObject deviceCmdStatus = new JSONObject();
        // The device name is the hash field; a null result means no status is stored for this
        // device.
        Object obj = paladinLettuceClient.hget("paladin:device_cmd_sts_update", deviceName);
        if (null != obj) {
            // Writing the value as JSON text and parsing it back gives downstream steps a
            // JSONObject.
            deviceCmdStatus = JSON.parseObject(JSON.toJSONString(obj));
        }

        // 四， 赋值输出参数
        // 复制给输出参数map
        newOutputParamsMap.put("device_cmd_sts", deviceCmdStatus);
        // The record is stored only at the end, so later steps read device_cmd_sts from the entry
        // under CMP_NAME.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 五, 返回true
        return true;
    }
}
