/*
 * Forwards the converted message to an outside endpoint according to the forwardMsgRule section of
 * the chain's rule. process checks the request data and calls run on the Spring-managed instance;
 * unlike the other message components it is a plain node with no boolean result. run requires a
 * protocol and the output_msg left in the step map by ConvertMsgCmp, so conversion has to run
 * earlier in the same chain. For HTTP it copies url, method and the JSON text of the message into
 * the chain's input parameters, then calls SendHttpMsgCmp.run directly, which reads those three
 * keys. Afterwards it logs its own step.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 转发消息
 *
 */
@LiteflowComponent(id = ForwardMsgCmp.CMP_ID, name = ForwardMsgCmp.CMP_NAME)
public class ForwardMsgCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(ForwardMsgCmp.class);
    public static final String CMP_ID = "forwardMsgCmp";
    public static final String CMP_NAME = "转发消息";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_CMP_RULE = "forwardMsgRule";

    /**
     * Called directly from run rather than as a separate flow node, so its step entry lands in the
     * same step map just before this component's own.
     */
    @Autowired
    private SendHttpMsgCmp sendHttpMsgCmp;

    @Override
    public void process() throws Exception {
        // 组件责任链ID
        String chainId = getChainId();
        // 获取请求数据
        Object requestData = getRequestData();
        // 检查请求数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Run
        Objects.requireNonNull(SpringContextUtil.getBean(ForwardMsgCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Run
     *
     * @param deviceChain 组件责任链
     * @throws Exception 异常
     */
    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        // newCmpStepMap
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        // newInputParamsMap
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // rule
        JSONObject rule = (JSONObject) deviceChain.getInputParamMap().get("rule");
        if (null == rule) {
            throw new Exception("rule is nonexistent");
        }
        // forwardMsgRule-转发消息-规则
        JSONObject forwardMsgRule = (JSONObject) rule.get(KEY_CMP_RULE);
        if (null == forwardMsgRule) {
            throw new Exception("forwardMsgRule is nonexistent");
        }
        // protocol
        String protocol = (String) forwardMsgRule.get(KEY_PROTOCOL);
        if (StringUtil.isEmpty(protocol)) {
            throw new Exception("protocol is nonexistent");
        }
        newInputParamsMap.put(KEY_PROTOCOL, protocol);

        // 是否存在组件convertMsgCmp-转换消息
        JSONObject outputMsg = RattletrapLiteFlowHelper.getOutputMsg(deviceChain.getChainId()
                , ConvertMsgCmp.CMP_ID, deviceChain.getTuskCmpStepMap());
        // Without the converted message there is nothing to forward, so a null lookup stops the
        // step before any input map is changed.
        if (null == outputMsg) {
            throw new Exception("outputMsg is nonexistent");
        }
        newInputParamsMap.put("output_msg", outputMsg);

        // input_params
        newCmpStepMap.put("input_params", newInputParamsMap);

        // newOutputParamsMap
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // The rule's protocol is lowercased before the comparison with the HTTP type; a protocol
        // that does not match sends nothing, throws nothing and still records the step.
        if (StringUtil.isEquals(ProtocolTypeEnum.HTTP.getType(), protocol.toLowerCase())) {
            // url
            String url = (String) forwardMsgRule.get("url");
            if (StringUtil.isEmpty(url)) {
                throw new Exception("url is nonexistent");
            }
            // These writes go into the chain's shared input map, replacing any earlier url, method
            // or body, because SendHttpMsgCmp.run takes its arguments only from there.
            deviceChain.getInputParamMap().put("url", url);
            // method
            String method = (String) forwardMsgRule.get("method");
            if (StringUtil.isEmpty(method)) {
                throw new Exception("method is nonexistent");
            }
            deviceChain.getInputParamMap().put("method", method);
            // body
            deviceChain.getInputParamMap().put("body", JSON.toJSONString(outputMsg));

            // 发送Http消息(sendHttpMsgCmp)
            sendHttpMsgCmp.run(deviceChain);
        }

        // output_params
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 组件log
        deviceChain.getTuskCmpStepMap().put(ForwardMsgCmp.CMP_ID, newCmpStepMap);
    }
}
