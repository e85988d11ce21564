/*
 * Evaluates a SpEL expression against a method call by binding each parameter name to its argument
 * as a variable, and returns the result as a String.
 */
package com.melrerel.rattletrap.common;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;

import java.lang.reflect.Method;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpElUtil {

    public  static String parse(Method method, Object[] args, String key, int idx) {
        // 创建解析上下文
        StandardEvaluationContext context = new StandardEvaluationContext();
        // 表达式为空或idx超出参数个数
        if (idx  > method.getParameters().length || StringUtil.isEmpty(key)) {
            // An empty key, or an idx larger than the parameter count, returns an empty string
            // before any parsing.
            return "";
        }

        // 获取方法的参数名
        String[] paramNames = new String[method.getParameters().length];
        for (int i = 0; i < method.getParameters().length; i++) {
            paramNames[i] = method.getParameters()[i].getName();
        }

        // 遍历将参数逐个填入 SpEL 表达式上下文中
        for (int i = 0; i < paramNames.length; i++) {
            // args needs at least as many entries as the method has parameters; for key
            // #atUserIds, the variable atUserIds holds the argument at that parameter's position.
            context.setVariable(paramNames[i], args[i]);
        }
        // 创建表达式解析器
        ExpressionParser parser = new SpelExpressionParser();
        String res = "";
        try {
            // 解析表达式，传入的参数是 参数获取的表达式 (例如：#atUserIds)
            Expression expression = parser.parseExpression(key);
            // 求值得到字符串结果
            res = expression.getValue(context, String.class);
        }catch (Exception e){
            // A parse or evaluation error is logged and the empty string is returned; an
            // expression that evaluates to null returns null.
            LoggerUtil.logError("parse", e);
        }

       return res;
    }
}
