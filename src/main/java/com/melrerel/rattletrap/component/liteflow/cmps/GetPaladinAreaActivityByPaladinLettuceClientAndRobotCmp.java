/*
 * Scans the activities in the paladin:area:activity hash for one whose robots list names this
 * chain's device. The first hit is published as paladin_area_activity in the input parameters and
 * in a step record under CMP_ID. No match is not an error here: the value stored is then null.
 * process checks and casts the request data and delegates to run on the Spring bean of this class.
 * The Redis client comes from the step map through the helper, using the id
 * getPaladinLettuceClientByTuskServiceIdCmp.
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

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = "getPaladinAreaActivityByPaladinLettuceClientAndRobotCmp", name = "根据paladinRedis客户端和机器人获取区域活动")
public class GetPaladinAreaActivityByPaladinLettuceClientAndRobotCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(GetPaladinAreaActivityByPaladinLettuceClientAndRobotCmp.class);

    public static final String CMP_ID = "getPaladinAreaActivityByPaladinLettuceClientAndRobotCmp";

    /**
     * Redis hash key that run reads in full.
     */
    public static final String REDIS_PALADIN_AREA_ACTIVITY = "paladin:area:activity";

    @Override
    public void process() throws Exception {

        String chainId = getChainId();
        Object requestData = getRequestData();

        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // requireNonNull throws if the bean lookup returns null.
        Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinAreaActivityByPaladinLettuceClientAndRobotCmp.class))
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

        //存储 paladinAreaActivity
        JSONObject paladinAreaActivity = null;

        //从paladin中查询区域活动
        Map<Object, Object> map = paladinLettuceClient.hmget(GetPaladinAreaActivityByPaladinLettuceClientAndRobotCmp.REDIS_PALADIN_AREA_ACTIVITY);

        // Walks the entries in the order the returned map yields them. The null check breaks out
        // on the pass after a match, so the first activity listing the device wins.
        for (Map.Entry<Object, Object> entry : map.entrySet()) {

            if (null != paladinAreaActivity) {
                break;
            }

            // Serialising and reparsing turns the stored value, whatever its type, into a
            // JSONObject with getString access.
            JSONObject areaActivity = JSONObject.parseObject(JSON.toJSONString(entry.getValue()));

            //判断当前区域活动的机器人是否包含该设备
            if (null != areaActivity.getString("robots") &&
                    Arrays.asList(areaActivity.getString("robots").split("[\\[\\]\",\\s]+")).contains(deviceChain.getDeviceName())) {
                // The robots string is split on runs of brackets, quotes, commas and whitespace,
                // so "[\"r1\", \"r2\"]" yields "", "r1", "r2" and a device named r2 matches
                // exactly. An activity without robots is skipped.
                paladinAreaActivity = areaActivity;
            }
        }

        // This is null when nothing matched, and later readers of paladin_area_activity in either
        // map see that null.
        newOutputParamsMap.put("paladin_area_activity", paladinAreaActivity);

        //向InputParamMap写入数据
        deviceChain.getInputParamMap().put("paladin_area_activity", paladinAreaActivity);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(GetPaladinAreaActivityByPaladinLettuceClientAndRobotCmp.CMP_ID, newCmpStepMap);
    }
}
