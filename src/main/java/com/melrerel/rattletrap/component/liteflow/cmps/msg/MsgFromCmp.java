/*
 * Checks that the incoming event matches the message source and device named in the rule, and
 * publishes the event's data as the chain's first message. processIf checks the request data and
 * passes it to run on the Spring-managed instance. run reads event and rule from the chain's input
 * map and requires msgFromRule.msg_from and device_name. It throws unless the event's message
 * equals msg_from and the deviceName inside the event data equals device_name. The event data, as
 * a JSONObject, is stored as output_msg under this component's id, where ConvertMsgCmp and
 * TriggerConditionCmp read it.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.event.Event;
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
 * 消息来源
 */
@LiteflowComponent(id = MsgFromCmp.CMP_ID, name = MsgFromCmp.CMP_NAME)
public class MsgFromCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(MsgFromCmp.class);
    public static final String CMP_ID = "msgFromCmp";
    public static final String CMP_NAME = "消息来源";
    public static final String KEY_MSG_FROM = "msg_from";
    public static final String KEY_CMP_RULE = "msgFromRule";

    @Override
    public boolean processIf() throws Exception {
        // 组件责任链ID
        String chainId = getChainId();
        // 获取请求数据
        Object requestData = getRequestData();
        // 检查请求数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Run
        return Objects.requireNonNull(SpringContextUtil.getBean(MsgFromCmp.class)).run((RattletrapDeviceChain) requestData);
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

        // event
        Event event = (Event) deviceChain.getInputParamMap().get("event");
        newInputParamsMap.put("event", event);
        // rule
        JSONObject rule = (JSONObject) deviceChain.getInputParamMap().get("rule");
        if (null == rule) {
            throw new Exception("rule is nonexistent");
        }
        // msgFromRule-消息来源-规则
        JSONObject msgFromRule = (JSONObject) rule.get(KEY_CMP_RULE);
        if (null == msgFromRule) {
            throw new Exception("msgFromRule is nonexistent");
        }
        // msgFrom
        String msgFrom = (String) msgFromRule.get(KEY_MSG_FROM);
        if (StringUtil.isEmpty(msgFrom)) {
            throw new Exception("msgFrom is nonexistent");
        }
        newInputParamsMap.put("msg_from", msgFrom);
        // deviceName
        String deviceName = (String) msgFromRule.get("device_name");
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("deviceName is nonexistent");
        }
        newInputParamsMap.put("device_name", deviceName);
        // input_params
        newCmpStepMap.put("input_params", newInputParamsMap);

        // newOutputParamsMap
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // A mismatch is reported by exception rather than by returning false, so this IF node
        // never gets a false result from run.
        if (!StringUtil.isEquals(msgFrom, event.getMessage())) {
            String msg = String.format("eventMsg=%s is not equals msgFrom=%s", event.getMessage(), msgFrom);
            throw new Exception(msg);
        }

        // 校验deviceName
        JSONObject eventJson = JSON.parseObject(JSON.toJSONString(event.getData()));
        String deviceName4Event = eventJson.getString("deviceName");
        if (!StringUtil.isEquals(deviceName, deviceName4Event)) {
            String msg = String.format("deviceName4Event=%s is not equals deviceName=%s", deviceName4Event, deviceName);
            throw new Exception(msg);
        }
        // The whole event data, not only the checked field, becomes the message that later steps
        // consume.
        newOutputParamsMap.put("output_msg", eventJson);
        // output_params
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // 组件log
        deviceChain.getTuskCmpStepMap().put(MsgFromCmp.CMP_ID, newCmpStepMap);

        return true;
    }
}
