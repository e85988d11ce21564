package com.melrerel.common.extra.util;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * JPA 实体反射工具
 */
public class JpaUtil {
    private static final Logger log = LoggerFactory.getLogger(JpaUtil.class);

    /**
     * 获取对象中带有指定注解的字段名
     */
    public static List<String> getKey(Object obj, Class<? extends Annotation> ann) {
        List<String> keys = new ArrayList<>();
        if (null == obj || null == ann) {
            return keys;
        }
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ann)) {
                keys.add(field.getName());
            }
        }
        return keys;
    }

    /**
     * 通过 getter 获取对象属性值
     */
    public static Object getObjMethod(Object obj, String fieldName) {
        if (null == obj || null == fieldName) {
            return null;
        }
        try {
            PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(obj.getClass(), fieldName);
            Method getter = null == pd ? null : pd.getReadMethod();
            if (null != getter) {
                ReflectionUtils.makeAccessible(getter);
                return getter.invoke(obj);
            }
            Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
            if (null == field) {
                log.warn("[getObjMethod]: class={} field={} not found", obj.getClass().getName(), fieldName);
                return null;
            }
            ReflectionUtils.makeAccessible(field);
            return field.get(obj);
        } catch (Exception e) {
            log.error("[getObjMethod]: class={} field={} {}", obj.getClass().getName(), fieldName, e.getMessage(), e);
            return null;
        }
    }
}
