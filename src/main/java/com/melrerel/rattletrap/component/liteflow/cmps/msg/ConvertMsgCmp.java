/*
 * Converts the message produced earlier in the same chain by the message-source step, using a TSL
 * config taken from the rule, and records the result for later steps. processIf validates the
 * chain's request data and hands it, cast to RattletrapDeviceChain, to run on the instance the
 * Spring context returns. run walks rule, then convertMsgRule, then tsl_config, and throws at the
 * first missing level. It then reads the message-source output through the helper and converts it
 * with TslService.parseIn. Input and output are stored under this component's id in the shared
 * step map, where the forwarding step later looks for output_msg.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.msg;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.tsl.controller.service.TslService;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 转换消息
 *
 */
@LiteflowComponent(id = ConvertMsgCmp.CMP_ID, name = ConvertMsgCmp.CMP_NAME)
public class ConvertMsgCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(ConvertMsgCmp.class);
    public static final String CMP_ID = "convertMsgCmp";
    public static final String CMP_NAME = "转换消息";
    public static final String KEY_TSL_CONFIG = "tsl_config";
    /**
     * Key of this component's own section inside the rule object; tsl_config is looked up inside
     * that section.
     */
    public static final String KEY_CMP_RULE = "convertMsgRule";

    /**
     * Set by Spring injection; its parseIn does the actual conversion in run.
     */
    @Autowired
    private TslService tslService;

    @Override
    public boolean processIf() throws Exception {
        // 组件责任链ID
        String chainId = getChainId();
        // 获取请求数据
        Object requestData = getRequestData();
        // 检查请求数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Run
        return Objects.requireNonNull(SpringContextUtil.getBean(ConvertMsgCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Run
     *
     * @param deviceChain 组件责任链
     * @return Boolean
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // newCmpStepMap
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        // newInputParamsMap
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // rule
        JSONObject rule = (JSONObject) deviceChain.getInputParamMap().get("rule");
        if (null == rule) {
            throw new Exception("rule is nonexistent");
        }
        // convertMsgRule-转换消息-规则
        JSONObject convertMsgRule = (JSONObject) rule.get(KEY_CMP_RULE);
        if (null == convertMsgRule) {
            throw new Exception("convertMsgRule is nonexistent");
        }
        // tsl_config
        JSONObject tslConfig = (JSONObject) convertMsgRule.get(KEY_TSL_CONFIG);
        if (null == tslConfig) {
            throw new Exception("tslConfig is nonexistent");
        }
        // The config goes into input_params before the message lookup, but the step map reaches
        // the chain only at the end, so a failure anywhere leaves no entry for this component.
        newInputParamsMap.put(KEY_TSL_CONFIG, tslConfig);

        // 是否存在组件msgFromCmp-消息来源
        JSONObject inputMsg = RattletrapLiteFlowHelper.getOutputMsg(deviceChain.getChainId()
                , MsgFromCmp.CMP_ID, deviceChain.getTuskCmpStepMap());
        // The message-source output is not null-checked here; whatever the helper returns, null
        // included, is passed to parseIn as is.
        newInputParamsMap.put("input_msg", inputMsg);
        // input_params
        newCmpStepMap.put("input_params", newInputParamsMap);

        // newOutputParamsMap
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // 转换消息
        JSONObject outputMsg = tslService.parseIn(tslConfig, inputMsg);
        newOutputParamsMap.put("output_msg", outputMsg);
        // output_params
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 组件logMap
        deviceChain.getTuskCmpStepMap().put(ConvertMsgCmp.CMP_ID, newCmpStepMap);

        // Failures leave by exception, so a completed run always reports true to the IF node.
        return true;
    }
}
