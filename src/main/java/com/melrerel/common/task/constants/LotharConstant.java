/*
 * Groups header names, result strings and nested field-name keys used with Lothar data; all are
 * plain compile-time strings.
 */
package com.melrerel.common.task.constants;

/**
 * <p>
 * Lothar 常量
 * </p>
 *
 */
public class LotharConstant {

    /**
     * token
     */
    public static final String HEADER_X_TOKEN = "X-TOKEN";

    /**
     * lothar service id
     */
    public static final String HEADER_TUSK_SERVICE_ID = "TUSK-SERVICE-ID";

    public static final String SUCCESS = "success";

    public static final String FAIL = "fail";

    /**
     * Nested holder whose three keys are lowercase field names, distinct from the uppercase header
     * names above.
     */
    public static class RedisKey {

        public static final String HOST = "host";

        public static final String TOKEN = "token";

        public static final String SERVICE_ID = "service_id";

    }
}
