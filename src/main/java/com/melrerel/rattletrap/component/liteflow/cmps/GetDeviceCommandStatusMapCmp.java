/*
 * Loads the command status of every device from the Redis hash "paladin:device_cmd_sts_update"
 * into a map keyed by device name, and records it as device_cmd_sts_map; when it returns, the
 * if-node yields true. processIf checks the request data and calls run on the Spring-managed bean
 * of this class. run needs no input parameters and takes the Redis client from the step entry
 * "getPaladinLettuceClientByTuskServiceIdCmp", which an earlier step must have stored. The result
 * is kept under CMP_NAME, whose value is "getDeviceCommandStatusCmp", and that is the key later
 * steps must use.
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
import lombok.extern.slf4j.Slf4j;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 获取redis中所有设备的deviceCmdSts
 */
@Slf4j
@LiteflowComponent(id = GetDeviceCommandStatusMapCmp.CMP_NAME, name = "获取所有设备指令状态")
public class GetDeviceCommandStatusMapCmp extends NodeIfComponent {
    /**
     * cmp name
     */
    public static final String CMP_NAME = "getDeviceCommandStatusCmp";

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
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceCommandStatusMapCmp.class))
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

        // The client comes from the earlier step's record and is copied into this step's inputs.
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
        // 取出所有设备名称对应的deviceCmdSts
        Map<String, JSONObject> deviceCmdStsMap = new HashMap<>(10);

        // With no client, the loop is skipped and the output is an empty map rather than an
        // exception.
        if (null != paladinLettuceClient) {
            // The returned map holds hash field to value, and each field is treated as a device
            // name below.
            Map<Object, Object> map = paladinLettuceClient.
                hmget("paladin:device_cmd_sts_update");
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Keys are converted with toString; two keys with the same text would leave only
                // the last value.
                String deviceName = entry.getKey().toString();
                // Each value is turned into a JSONObject by round-tripping it through JSON text.
                JSONObject deviceCmdSts = JSONObject.parseObject(JSON.toJSONString(entry.getValue()));
                deviceCmdStsMap.put(deviceName, deviceCmdSts);
            }
        }

        // 四， 赋值输出参数
        // 复制给输出参数map
        newOutputParamsMap.put("device_cmd_sts_map", deviceCmdStsMap);
        // For example, a hash with fields agv01 and agv02 yields a two-entry map keyed by those
        // names.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 五, 返回true
        return true;
    }
}
