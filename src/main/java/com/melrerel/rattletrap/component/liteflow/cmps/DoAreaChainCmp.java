/*
 * Runs a nested area chain for a device. The outer chain's request data carries another
 * RattletrapDeviceChain under "area_chain_param", and that chain is executed through the LiteFlow
 * FlowExecutor with a DeviceActivityContext. process validates the request data, then hands it to
 * run on the Spring bean of this component. run builds a step record with device_name,
 * input_params and output_params. Once the area chain succeeds, run stores that record in the
 * outer chain's tuskCmpStepMap under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.DeviceActivityContext;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.flow.LiteflowResponse;
import com.yomahub.liteflow.flow.entity.CmpStep;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@LiteflowComponent(id = DoAreaChainCmp.CMP_ID, name = DoAreaChainCmp.CMP_NAME)
public class DoAreaChainCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(DoAreaChainCmp.class);

    public static final String CMP_ID = "doAreaChainCmp";
    public static final String CMP_NAME = "执行区域流程";

    @Autowired(required = false)
    private FlowExecutor flowExecutor;

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // Calls run on the Spring-managed bean rather than on this instance, so container proxies
        // around the bean take part; the cast relies on checkRequestData having accepted the
        // request data.
        Objects.requireNonNull(SpringContextUtil.getBean(DoAreaChainCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        // tuskCmpStep - Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // tuskCmpStep - Map - input_param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // A missing key and a null value both end here with an Exception, and nothing is written
        // to the outer step map.
        RattletrapDeviceChain areaChain = (RattletrapDeviceChain) deviceChain.getInputParamMap().get("area_chain_param");
        if (null == areaChain) {
            throw new Exception("areaChain is nonexistent");
        }
        newInputParamsMap.put("area_chain_param", areaChain.toString());
        newCmpStepMap.put("input_params", newInputParamsMap);

        // tuskCmpStep - Map - output_param
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 执行区域流程
        LiteflowResponse liteflowResponse = flowExecutor.execute2Resp(areaChain.getChainId(), areaChain, DeviceActivityContext.class);
        // On failure the exception message carries the area code and LiteFlow's message, and the
        // outer step map is left without an entry for this component.
        if (!liteflowResponse.isSuccess()) {
            String msg = String.format("[AREA_CHAIN][FAIL]: areaCode=%s %s", RattletrapLiteFlowHelper.getAreaCode(areaChain), liteflowResponse.getMessage());
            throw new Exception(msg);
        }

        Map<String, List<CmpStep>> stepMap = liteflowResponse.getExecuteSteps();
        List<JSONObject> resList = RattletrapLiteFlowHelper.getResList(stepMap);

        // The output keeps both the area chain's own step records and the list that getResList
        // builds from the executed steps.
        newOutputParamsMap.put("area_chain_cmp_step_map", areaChain.getTuskCmpStepMap());
        newOutputParamsMap.put("chain_cmp_step_list", resList);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        log.debug("[AREA_CHAIN][EXECUTE]: chainId={} cmpName={} {}", deviceChain.getDeviceName(), CMP_NAME, newCmpStepMap);
    }
}
