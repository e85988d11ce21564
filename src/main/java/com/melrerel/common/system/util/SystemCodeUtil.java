/*
 * Hands out a random five-character code for each name and caches it in one shared instance.
 * Repeat calls with the same name return the same code.
 */
package com.melrerel.common.system.util;

import com.melrerel.common.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemCodeUtil {

    private static final Logger log = LoggerFactory.getLogger(SystemCodeUtil.class);
    public static String DEFAULT_NAME = "DEF";
    /**
     * 单例实例
     */
    private static SystemCodeUtil handler = null;
    /**
     * 系统编码
     */
    private String SYSTEM_CODE = null;

    private Map<String, Object> map = new HashMap<>();

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static SystemCodeUtil getInstance() {
        if (null == handler) {
            handler = new SystemCodeUtil();
        }

        return handler;
    }

    public String getSystemCode(String name) {

        // A name with no entry gets a fresh random code that is stored, so later calls return it.
        // This includes a null name, since HashMap accepts a null key.
        Object o = map.get(name);

        if (null == o) {
            o = StringUtil.getRandomString(5);
        }

        // For an existing entry this stores the same value again, which leaves the map unchanged.
        map.put(name, o);
        return (String) o;
    }

}
