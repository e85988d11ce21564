package com.melrerel.common.extra.util;

import cn.hutool.core.bean.BeanUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * JPA 实体反射工具
 */
public class JpaUtil {

    /**
     * 对象中带有指定注解的字段名
     */
    public static List<String> getKey(Object obj, Class<? extends Annotation> ann) {
        List<String> keys = new ArrayList<>();
        // Only fields declared on the object's own class are checked. Inherited fields are
        // skipped.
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
        // Reads the named property of the object through hutool.
        return BeanUtil.getProperty(obj, fieldName);
    }
}
