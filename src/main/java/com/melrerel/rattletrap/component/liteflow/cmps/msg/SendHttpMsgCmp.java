/*
 * Sends one HTTP request whose url, method and optional body come from the chain's input map, then
 * logs the step. processIf checks the request data and calls run on the Spring-managed instance;
 * ForwardMsgCmp also calls run directly after filling those keys. run requires url and method and
 * sends POST or GET through OkHttpUtil. The response is not kept, so output_params is always
 * empty.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.msg;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送HTTP消息
 *
 */
@LiteflowComponent(id = SendHttpMsgCmp.CMP_ID, name = SendHttpMsgCmp.CMP_NAME)
public class SendHttpMsgCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(SendHttpMsgCmp.class);
    public static final String CMP_ID = "sendHttpMsgCmp";
    public static final String CMP_NAME = "发送Http消息";
    /**
     * Used as switch labels against the upper-cased method, so the rule may write post or Post.
     */
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    @Override
    public boolean processIf() throws Exception {
        // 组件责任链ID
        String chainId = getChainId();
        // 获取请求数据
        Object requestData = getRequestData();
        // 检查请求数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Run
        return Objects.requireNonNull(SpringContextUtil.getBean(SendHttpMsgCmp.class)).run((RattletrapDeviceChain) requestData);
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

        // url
        String url = (String) deviceChain.getInputParamMap().get("url");
        if (StringUtil.isEmpty(url)) {
            throw new Exception("url is nonexistent");
        }
        newInputParamsMap.put("url", url);
        // method
        String method = (String) deviceChain.getInputParamMap().get("method");
        if (StringUtil.isEmpty(method)) {
            throw new Exception("method is nonexistent");
        }
        newInputParamsMap.put("method", method);

        // Upper-casing first lets a method such as "get" match GET; anything other than POST or
        // GET, for example "PUT", throws with the method in the message.
        switch (method.toUpperCase()) {
            case METHOD_POST:
                // body
                String body = (String) deviceChain.getInputParamMap().get("body");
                newInputParamsMap.put("body", body);

                // 1.HTTP POST方式发送消息
                OkHttpUtil.getInstance(0, 2).doPost(url, body);
                break;
            case METHOD_GET:
                // 1.HTTP GET方式发送消息
                OkHttpUtil.getInstance(0, 2).doGet(url);
                break;
            default:
                String msg = String.format("method=%s mismatch", method);
                throw new Exception(msg);
        }

        // input_params
        newCmpStepMap.put("input_params", newInputParamsMap);

        // newOutputParamsMap
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // output_params
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 组件logMap
        deviceChain.getTuskCmpStepMap().put(SendHttpMsgCmp.CMP_ID, newCmpStepMap);

        // Every failure path throws, so reaching here always yields true.
        return true;
    }
}
