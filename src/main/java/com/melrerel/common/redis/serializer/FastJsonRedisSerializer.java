package com.melrerel.common.redis.serializer;

import com.alibaba.fastjson.JSON;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * fastjson redis 序列化(纯 JSON, 不带类名)
 */
public class FastJsonRedisSerializer<T> implements RedisSerializer<T> {

    /**
     * Target type for deserialization. With Object.class, plain JSON comes back as fastjson's
     * generic objects.
     */
    protected final Class<T> clazz;

    public FastJsonRedisSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public byte[] serialize(T t) throws SerializationException {
        // null is written as an empty array, and deserialize turns an empty array back into null,
        // so null round-trips.
        return null == t ? new byte[0] : toBytes(t);
    }

    @Override
    public T deserialize(byte[] bytes) throws SerializationException {
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        // Parse failures are wrapped in SerializationException, the type Spring Data Redis expects
        // from serializers.
        try {
            return fromBytes(bytes);
        } catch (Exception e) {
            throw new SerializationException("Could not deserialize: " + e.getMessage(), e);
        }
    }

    /**
     * Subclasses change the format only through toBytes/fromBytes. Null and empty handling stays
     * in this class.
     */
    protected byte[] toBytes(T t) {
        return JSON.toJSONBytes(t);
    }

    protected T fromBytes(byte[] bytes) {
        return JSON.parseObject(bytes, clazz);
    }
}
