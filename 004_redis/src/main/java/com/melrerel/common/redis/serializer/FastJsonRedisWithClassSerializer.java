package com.melrerel.common.redis.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.JSONReader;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * fastjson redis 序列化(写入类名, 读取时按类名还原对象)
 */
public class FastJsonRedisWithClassSerializer<T> implements RedisSerializer<T> {

    private static final JSONReader.AutoTypeBeforeHandler AUTO_TYPE_FILTER =
            JSONReader.autoTypeFilter("com.melrerel.", "com.alibaba.fastjson.");

    private final Class<T> clazz;

    public FastJsonRedisWithClassSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public byte[] serialize(T t) throws SerializationException {
        if (null == t) {
            return new byte[0];
        }
        try {
            return JSON.toJSONBytes(t, SerializerFeature.WriteClassName);
        } catch (Exception e) {
            throw new SerializationException("Could not serialize: " + e.getMessage(), e);
        }
    }

    @Override
    public T deserialize(byte[] bytes) throws SerializationException {
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        try {
            return com.alibaba.fastjson2.JSON.parseObject(bytes, clazz, AUTO_TYPE_FILTER, JSONReader.Feature.SupportAutoType);
        } catch (Exception e) {
            throw new SerializationException("Could not deserialize: " + e.getMessage(), e);
        }
    }
}
