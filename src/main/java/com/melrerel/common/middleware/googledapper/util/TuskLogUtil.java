/*
 * Writes parameterised SLF4J lines in the form [Class][method][name]:{}…[PARAM]:{}. The JoinPoint
 * overloads take the method name, declaring type and first argument from an AspectJ join point and
 * pass them to the string-based log, which builds the pattern and the value list. getDapperDirs
 * separately finds methods marked with LogMethod on classes marked with LogEntity.
 */
package com.melrerel.common.middleware.googledapper.util;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.annotation.LogEntity;
import com.melrerel.common.middleware.googledapper.annotation.LogMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:
 *  日志打印工具
 */
public final class TuskLogUtil {

    private static final Logger log = LoggerFactory.getLogger(TuskLogUtil.class);

    /**
     * 通过反射，查找所有切入点
     *
     * @param path
     * @return
     */
    public static List<Method> getDapperDirs(String path) {
        // Reflections scans types under the given package prefix. getMethods returns only public
        // methods, including inherited ones, so non-public LogMethod methods are not collected.
        List<Method> aopPaths = new ArrayList<>();
        Reflections reflections = new Reflections(path);
        Set<Class<?>> classSet = reflections.getTypesAnnotatedWith(LogEntity.class);
        for (Class<?> clazz : classSet) {
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                LogMethod annotation = method.getAnnotation(LogMethod.class);
                if (annotation != null) {
                    aopPaths.add(method);
                }
            }
        }
        return aopPaths;
    }

    /**
     * 打印参数
     *
     * @param joinPoint
     */
    public static void log(JoinPoint joinPoint) {
        // An empty array rather than null is passed, because the pair loop reads content.length.
        log(joinPoint, null, new Object[]{});
    }

    /**
     * 打印参数
     *
     * @param joinPoint
     */
    public static void log(JoinPoint joinPoint, Object[] content) {
        log(joinPoint, null, content);
    }

    public static void log(JoinPoint joinPoint, LogMethod logMethod) {
        log(joinPoint, logMethod, new Object[]{});
    }

    /**
     * 打印参数
     *
     * @param joinPoint
     */
    public static void log(JoinPoint joinPoint, LogMethod logMethod, Object[] content) {

        Object[] args = joinPoint.getArgs();
        String param = "";
        // Only the first argument becomes PARAM, and String.valueOf turns a null argument into
        // "null".
        if (null != args && args.length != 0) {
            param = String.valueOf(args[0]);
        }

        // With no arguments, a separator line is logged first and PARAM stays empty, so it is left
        // out of the line.
        if (null == args || args.length == 0) {
            log.info("========================");
        }

        String method = joinPoint.getSignature().getName();
        // A non-blank method value on LogMethod replaces the real method name in the output.
        if (null != logMethod && !StringUtil.isBlank(logMethod.method())) {
            method = logMethod.method();
        }
        log("",
                joinPoint.getSignature().getDeclaringTypeName(),
                method,
                param,
                content);
    }

    public static void log(String prefix, String clazz, String method, String param, Object[] content) {
        log(prefix, clazz, method, param, content, "info");
    }

    /**
     * Only the level "error" goes to log.error. Any other value, including null, logs at info.
     */
    public static void log(String prefix, String clazz, String method, String param, Object[] content, String level) {

        StringBuilder builder = new StringBuilder();
        List<Object> list = new LinkedList<>();
        if(StringUtil.isNotBlank(prefix)) {
            builder.append(prefix);
        }
        builder.append("[")
                .append(simplifyClass(clazz))
                .append("][")
                .append(method)
                .append("]");

        // content 按 名称、值 成对出现
        for (int i = 0; i < content.length; i++) {
            builder.append("[").append(content[i++]).append("]:{}");
            if (i < content.length) {
                // All whitespace is removed from the value, so a multi-line object prints on one
                // line.
                list.add(String.valueOf(content[i]).replaceAll("\\s+", ""));
            }
        }

        // PARAM always comes after the content pairs, so its placeholder matches the last list
        // entry.
        if (StringUtil.isNotBlank(param)) {
            builder.append("[PARAM]:{}");
            list.add(param.replaceAll("\\s+", ""));
        }

        if ("error".equals(level)) {
            log.error(builder.toString(), list.toArray());
        } else {
            log.info(builder.toString(), list.toArray());
        }
    }

    /**
     * The method and param are empty, so this line has an empty method bracket and no PARAM part.
     */
    public static void info(String prefix, String clazz, Object[] content) {
        TuskLogUtil.log(prefix, clazz, "", "", content);
    }

    public static void error(String prefix, String clazz, Object[] content) {
        TuskLogUtil.log(prefix, clazz, "", "", content, "error");
    }

    /**
     * Keeps the text after the last dot, so "com.a.Foo" becomes "Foo". A string of only dots
     * splits to nothing and gives "".
     */
    private static String simplifyClass(String clazz) {

        String[] split = clazz.split("\\.");
        if (split.length == 0) {
            return "";
        }
        return split[split.length - 1];
    }
}
