/*
 * Shared string constants: serializer names, one compared with the configured serializer, the
 * default client map key, and a prefix.
 */
package com.melrerel.common.redis.constant;

public class RedisConstant {
	/**
	 * 序列化
	 */
	public static String FASTJSON_SERIALIZED_JSON   = "FastJsonRedisSerializer";
	public static String FASTJSON_SERIALIZED_CLASS  = "FastJsonRedisWithClassSerializer";
	
	public static String DEFAULT_CLIENT_NAME = "DEF";
	
	public static String PREFIX_WS_ID = "ws_";
}
