/*
 * Builds RedisTemplate instances typed by the class parameters k and v over pooled Lettuce
 * standalone connections, cached by name in a lazily created shared instance. Each
 * createRedisTemplate overload supplies one missing setting from the Spring Environment and
 * delegates onward until the six-argument method assembles the template. That method sets string
 * key serializers and the chosen value serializer, attaches a fresh connection factory,
 * initializes the template and stores it. getRedisTemplate returns a cached template when one
 * exists, while any create call builds a new one and replaces the entry for that name.
 */
package com.melrerel.common.redis.factory;

import com.alibaba.fastjson.parser.ParserConfig;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.extra.spring.SpringUtil;
import com.melrerel.common.redis.constant.RedisConstant;
import com.melrerel.common.redis.serializer.FastJsonRedisSerializer;
import com.melrerel.common.redis.serializer.FastJsonRedisWithClassSerializer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * spring.redis.serializer: FastJsonRedisWithClassSerializer,FastJsonRedisSerializer
 */
@SuppressWarnings("rawtypes")
public class RedisTemplateFactory5<k, v, mk, mv> {
	private static final Logger log = LoggerFactory.getLogger(RedisTemplateFactory5.class);
	
	/**
	 * The shared instance is held raw, so getInstance hands callers a factory with no fixed type
	 * arguments.
	 */
	@SuppressWarnings("rawtypes")
	private static RedisTemplateFactory5 handler = null;
	
	private Environment environment = null;
	
	/**
	 * Name-keyed cache of typed templates, filled by getRedisTemplate and by the final create
	 * overload.
	 */
	private Map<String, RedisTemplate<k, v>> redisTemplateMap = new HashMap<String, RedisTemplate<k, v>>();
	
	public static RedisTemplateFactory5 getInstance() {
		if (null == handler) {
			handler = new RedisTemplateFactory5<>();
		}
		
		return handler;
	}
	
    /**
     * All defaults below are read through this Environment, obtained once when the factory is
     * constructed.
     */
    public RedisTemplateFactory5(){
    	environment = SpringUtil.getBean(Environment.class);
    }
    
    /**
     * 获取 redisTemplate
     */
    public RedisTemplate<k, v> getRedisTemplate(String name) {
    	// Returns the cached template for the name if present; otherwise it is built from
    	// spring.redis.* settings alone.
    	RedisTemplate<k, v> template = redisTemplateMap.get(name);
    	if (template == null) {
    		template = createRedisTemplate(name);
    		redisTemplateMap.put(name, template);
    	}
    	
    	return template;
    }
    
    public RedisTemplate<k, v> createRedisTemplate(String name) {
    	// An unset spring.redis.host leaves the host null for the standalone configuration.
    	String host = environment.getProperty("spring.redis.host");
        // The database index defaults to 0, and a non-numeric property value throws
        // NumberFormatException.
        int db = Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.database", "0")));
    	
        return createRedisTemplate(name, host, db);
    }
    
    /**
     * 创建并缓存到map中
     * @param name redisTemplate in map
     * @param host redis host
     * @param db redis db index
     * @return RedisTemplate<k, v>
     */
    public RedisTemplate<k, v> createRedisTemplate(String name, String host, int db) {
    	// Uses spring.redis.port, or 6379 when it is absent.
    	int port 	= Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.port", "6379")));
    
    	return createRedisTemplate(name, host, db, port);
    }
    
    /**
     * 创建并缓存到map中
     * @param name redisTemplate in map
     * @param host redis host
     * @param db redis db index
     * @param redisSerializer seriable type
     * @return RedisTemplate<k, v>
     */
    public RedisTemplate<k, v> createRedisTemplate(String name, String host, int db, RedisSerializer redisSerializer) {
    	int port 	= Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.port", "6379")));
    	
    	return createRedisTemplate(name, host, db, port, redisSerializer);
    }
    
    /**
     * 创建并缓存到map中
     * @param name redisTemplate in map
     * @param host redis host
     * @param port redis port
     * @param db redis db index
     * @return RedisTemplate<k, v>
     */
    public RedisTemplate<k, v> createRedisTemplate(String name, String host, int db, int port) {
    	// May be null when spring.redis.password is unset.
    	String password = environment.getProperty("spring.redis.password");
    
    	return createRedisTemplate(name, host, db, port, password);
    }
    
    public RedisTemplate<k, v> createRedisTemplate(String name, String host, int db, int port, String password) {
    	// Starts from the class-carrying serializer, which stays in place unless the property
    	// check below matches.
    	RedisSerializer redisSerializer = new FastJsonRedisWithClassSerializer<Object>(Object.class);

    	String serializerName = environment.getProperty("spring.redis.serializer", "FastJsonRedisWithClassSerializer");
    	// The configured name must equal "FastJsonRedisSerializer" exactly for the plain
    	// serializer to be used; blank or differently cased values fall back to the class-carrying
    	// one.
    	if (StringUtil.isNotBlank(serializerName) && RedisConstant.FASTJSON_SERIALIZED_JSON.equals(serializerName)) {
    		redisSerializer = new FastJsonRedisSerializer<Object>(Object.class);
    	}
    	
    	return createRedisTemplate(name, host, db, port, password, redisSerializer);
    }
    
    /**
     * 创建并缓存到map中
     * @param name redisTemplate in map
     * @param host redis host
     * @param port redis port
     * @param db redis db index
     * @param redisSerializer seriable type
     * @return RedisTemplate<k, v>
     */
    public RedisTemplate<k, v> createRedisTemplate(String name, String host, int db, int port, RedisSerializer redisSerializer) {
    	// The caller's serializer is used as given, and only the password is looked up.
    	String password = environment.getProperty("spring.redis.password");
    	
    	return createRedisTemplate(name, host, db, port, password, redisSerializer);
    }
    
    public RedisTemplate<k, v> createRedisTemplate(String name, String host, int db, int port, String password, RedisSerializer redisSerializer) {
    	// A new template on every call, even when the name is already cached.
    	RedisTemplate<k, v> template = new RedisTemplate<k, v>();
   
        // Registers the package prefix on fastjson's global autoType accept list, a process-wide
        // setting applied again on each call.
        ParserConfig.getGlobalInstance().addAccept("com.melrerel.");
 
        // The template gets its own newly built pooled connection factory.
        template.setConnectionFactory(getRedisConnectionFactory(host, db, port, password));
        
        // String serializers for keys and hash keys, the selected serializer for values and hash
        // values.
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(redisSerializer);
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(redisSerializer);
       
        // 开启assertConfig
        template.afterPropertiesSet();
  
        // Stored after initialization, so the cache holds only initialized templates; this
        // replaces any template already cached under the name.
        redisTemplateMap.put(name, template);

        return template;
    }
    
    private RedisConnectionFactory getRedisConnectionFactory(String host, int db, int port, String password) {
    	// standalone
        RedisConfiguration redisConfiguration = new RedisStandaloneConfiguration(host, port);
        ((RedisStandaloneConfiguration) redisConfiguration).setDatabase(db);
        ((RedisStandaloneConfiguration) redisConfiguration).setPassword(password);
               
        // Lettuce Factory
        int timeout = Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.timeout", "5000")));
        // The same timeout, defaulting to 5000 ms, drives both the command and shutdown timeouts;
        // spring.redis.timeout=3000 gives 3 s for each.
        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder().commandTimeout(Duration.ofMillis(timeout));
        builder.shutdownTimeout(Duration.ofMillis(timeout));
        // Pool settings are re-read from the Environment for each new connection factory.
        builder.poolConfig(getGenericObjectPoolConfig());
        
        LettuceClientConfiguration lettuceClientConfiguration = builder.build();
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisConfiguration, lettuceClientConfiguration);
        // The factory is not container-managed, so its initialization is invoked here before use.
        lettuceConnectionFactory.afterPropertiesSet();
        
        return lettuceConnectionFactory;
    }
    
    private GenericObjectPoolConfig getGenericObjectPoolConfig() {
    	 // lettuce pool
        GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();
        // Defaults are max-idle 20, min-idle 8 and max-active 20, each parsed as a plain integer.
        genericObjectPoolConfig.setMaxIdle(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.lettuce.pool.max-idle", "20"))));
        genericObjectPoolConfig.setMinIdle(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.lettuce.pool.min-idle", "8"))));
        genericObjectPoolConfig.setMaxTotal(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.lettuce.pool.max-active", "20"))));
        // max-wait is in milliseconds with a default of 20; a unit suffix such as "2s" makes
        // parseInt throw.
        genericObjectPoolConfig.setMaxWaitMillis(Integer.parseInt(Objects.requireNonNull(environment.getProperty("spring.redis.lettuce.pool.max-wait", "20"))));
        
        return genericObjectPoolConfig;
    }
}
