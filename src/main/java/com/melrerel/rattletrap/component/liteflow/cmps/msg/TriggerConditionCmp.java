/*
 * Evaluates an Aviator condition from the rule against the message published by MsgFromCmp and
 * lets the chain continue only when it holds. processIf checks the request data and calls run on
 * the Spring-managed instance. run requires triggerConditionRule.condition_expression, pulls out
 * variable names with a regex, binds each to the same-named field of the message, and compiles and
 * executes the expression. A false result throws with the expression and bindings in the message.
 * A true result records the input, the extracted condition_fields and the step under this
 * component's id.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.msg;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 触发条件
 *
 */
@LiteflowComponent(id = TriggerConditionCmp.CMP_ID, name = TriggerConditionCmp.CMP_NAME)
public class TriggerConditionCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(TriggerConditionCmp.class);
    public static final String CMP_ID = "triggerConditionCmp";
    public static final String CMP_NAME = "触发条件";
    public static final String KEY_CONDITION_EXPRESSION = "condition_expression";
    public static final String KEY_CMP_RULE = "triggerConditionRule";

    /**
     * Captures the word characters directly before a comparison operator; the lazy .+? then takes
     * only one character of the right side. A name separated from the operator by a space is not
     * found: "a > 1" yields no field.
     */
    public static final String REGEX = "([\\w]+)(==|>=|<=|>|<).+?";
    /**
     * Compiled once; each getFields call makes its own Matcher from it.
     */
    public static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean processIf() throws Exception {
        // 组件责任链ID
        String chainId = getChainId();
        // 获取请求数据
        Object requestData = getRequestData();
        // 检查请求数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Run
        return Objects.requireNonNull(SpringContextUtil.getBean(TriggerConditionCmp.class)).run((RattletrapDeviceChain) requestData);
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
        // triggerConditionRule-触发条件-规则
        JSONObject triggerConditionRule = (JSONObject) rule.get(KEY_CMP_RULE);
        if (null == triggerConditionRule) {
            throw new Exception("triggerConditionRule is nonexistent");
        }
        // conditionExpression
        String conditionExpression = (String) triggerConditionRule.get(KEY_CONDITION_EXPRESSION);
        if (StringUtil.isEmpty(conditionExpression)) {
            throw new Exception("conditionExpression is nonexistent");
        }
        newInputParamsMap.put(KEY_CONDITION_EXPRESSION, conditionExpression);

        // 是否存在组件msgFromCmp-消息来源
        JSONObject inputMsg = RattletrapLiteFlowHelper.getOutputMsg(deviceChain.getChainId()
                , MsgFromCmp.CMP_ID, deviceChain.getTuskCmpStepMap());
        // inputMsg is not null-checked; if no message-source output exists and the expression
        // names any field, the binding loop below fails on inputMsg.get.
        newInputParamsMap.put("input_msg", inputMsg);

        // input_params
        newCmpStepMap.put("input_params", newInputParamsMap);

        // newOutputParamsMap
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Only left-hand names are collected: for "a==b" the list is [a], so b is never bound from
        // the message.
        List<String> fields = getFields(conditionExpression);
        newOutputParamsMap.put("condition_fields", fields);

        // 运行表达式
        Map<String, Object> env = new HashMap<>(10);
        // A field missing from the message is bound to null rather than left out of env.
        for (String field : fields) {
            env.put(field, inputMsg.get(field));
        }
        // The true flag asks Aviator to cache the compiled expression, so the same condition text
        // is not recompiled on every event.
        Expression compiledExp = AviatorEvaluator.compile(conditionExpression, true);
        // The expression must evaluate to a boolean; both this cast and the unboxing in the check
        // below depend on it.
        Boolean res = (Boolean) compiledExp.execute(env);

        // A failed condition ends the chain by exception; for example, condition "temp>30" with
        // env {temp=25} gives the message conditionExpression=temp>30 mismatch {temp=25}.
        if (!res) {
            String msg = String.format("conditionExpression=%s mismatch %s", conditionExpression, env.toString());
            throw new Exception(msg);
        }
        //output_params
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 组件log
        deviceChain.getTuskCmpStepMap().put(TriggerConditionCmp.CMP_ID, newCmpStepMap);

        return true;
    }


    /**
     * 获取字段
     *
     * @param expression 表达式
     * @return List
     */
    private List<String> getFields(String expression) {
        // find() scans the whole expression, so each operator occurrence adds one name and repeats
        // are kept: "temperature>30&&humidity<=80" gives [temperature, humidity], while "a>1||a<0"
        // gives [a, a].
        List<String> fields = new ArrayList<>(10);
        // 规则：VAR1 > VAR2
        Matcher matcher = PATTERN.matcher(expression);
        while (matcher.find()) {
            String field = matcher.group(1);
            fields.add(field);
        }
        return fields;
    }
}
