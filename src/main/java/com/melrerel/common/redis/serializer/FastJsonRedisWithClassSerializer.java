package com.melrerel.common.redis.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.JSONReader;

/**
 * fastjson redis 序列化(写入类名, 读取时按类名还原 com.melrerel 及 fastjson 的对象)
 */
public class FastJsonRedisWithClassSerializer<T> extends FastJsonRedisSerializer<T> {

    private static final JSONReader.AutoTypeBeforeHandler AUTO_TYPE_FILTER =
            JSONReader.autoTypeFilter("com.melrerel.", "com.alibaba.fastjson.");

    public FastJsonRedisWithClassSerializer(Class<T> clazz) {
        super(clazz);
    }

    @Override
    protected byte[] toBytes(T t) {
        // Writes @type so that fromBytes can restore the concrete class even when clazz is Object.
        return JSON.toJSONBytes(t, SerializerFeature.WriteClassName);
    }

    @Override
    protected T fromBytes(byte[] bytes) {
        // Reads with fastjson2 what fastjson 1 wrote, so both sides must keep the @type field in
        // the same form.
        return com.alibaba.fastjson2.JSON.parseObject(bytes, clazz, AUTO_TYPE_FILTER, JSONReader.Feature.SupportAutoType);
    }
}
