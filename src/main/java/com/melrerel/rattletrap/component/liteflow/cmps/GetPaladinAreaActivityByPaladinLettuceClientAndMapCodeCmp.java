/*
 * Finds an area activity in the paladin:area:activity hash whose areaCode contains the requested
 * area_code, or whose dataCode contains the requested data_code. The first hit is published as
 * paladin_area_activity, both in the chain's input parameters and in a step record under CMP_ID.
 * The Redis client is taken from the step map through the helper, which is given the id
 * getPaladinLettuceClientByTuskServiceIdCmp. process checks and casts the request data, then
 * delegates to run on the Spring bean of this class. When no activity matches, the chain fails
 * with an exception.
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
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent(id = "getPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp", name = "根据paladinRedis客户端和区域、点位编号获取区域活动")
public class GetPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(GetPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp.class);

    public static final String CMP_ID = "getPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp";

    public static final String CMP_NAME = "根据paladinRedis客户端和区域、点位编号获取区域活动";

    @Override
    public void process() throws Exception {

        String chainId = getChainId();
        Object requestData = getRequestData();

        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // The work runs on the bean obtained from SpringContextUtil, not on this instance.
        // requireNonNull throws if that lookup returns null.
        Objects.requireNonNull(SpringContextUtil.getBean(GetPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp.class))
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

        //获取 areaCode
        String areaCode = deviceChain.getInputParamMap().get("area_code").toString();

        // Both area_code and data_code must be present in the input parameters, because a missing
        // key makes the toString call throw NullPointerException. An empty string is allowed and
        // just switches off that match rule below.
        newInputParamsMap.put("area_code", areaCode);

        //获取 dataCode
        String dataCode = deviceChain.getInputParamMap().get("data_code").toString();

        newInputParamsMap.put("data_code", dataCode);

        newCmpStepMap.put("input_params", newInputParamsMap);

        //构建output_params
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        //存储 paladinAreaActivity
        JSONObject paladinAreaActivity = null;

        //从paladin中查询区域活动
        Map<Object, Object> map = paladinLettuceClient.hmget("paladin:area:activity");
        // The whole hash is fetched and scanned in the order the returned map yields its entries.
        // The check at the top of the loop breaks out on the pass after a match, so the first
        // matching entry is kept.
        for (Map.Entry<Object, Object> entry : map.entrySet()) {

            if (null != paladinAreaActivity) {
                break;
            }

            JSONObject areaActivity = JSONObject.parseObject(JSON.toJSONString(entry.getValue()));

            // Matching is by substring: area_code "A1" matches an activity with areaCode "A1,A2"
            // and also one with "A10". For each entry the area rule is tried before the data rule,
            // but an earlier entry that matches only by dataCode still wins over a later areaCode
            // match.
            if (StringUtil.isNotEmpty(areaCode) && StringUtil.isNotEmpty(areaActivity.getString("areaCode")) &&
                    areaActivity.getString("areaCode").contains(areaCode)) {
                paladinAreaActivity = areaActivity;
            } else if (StringUtil.isNotEmpty(dataCode) && StringUtil.isNotEmpty(areaActivity.getString("dataCode")) &&
                    areaActivity.getString("dataCode").contains(dataCode)) {
                paladinAreaActivity = areaActivity;
            }
        }

        // An empty hash or no match throws here, so whenever this step completes,
        // paladin_area_activity is non-null.
        if (null == paladinAreaActivity) {
            throw new Exception("tips:没有区域申请操作");
        }

        newOutputParamsMap.put("paladin_area_activity", paladinAreaActivity);

        //向InputParamMap写入数据
        deviceChain.getInputParamMap().put("paladin_area_activity", paladinAreaActivity);

        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(GetPaladinAreaActivityByPaladinLettuceClientAndMapCodeCmp.CMP_ID, newCmpStepMap);
    }
}
