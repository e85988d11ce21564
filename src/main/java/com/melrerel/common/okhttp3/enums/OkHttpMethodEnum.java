package com.melrerel.common.okhttp3.enums;

public enum OkHttpMethodEnum {
    /**
     * The key is the HTTP method name as sent on the wire.
     */
    GET("GET"),
    POST("POST");

    private String key;

    public String getKey() {
        return key;
    }

    OkHttpMethodEnum(String key) {
        this.key = key;
    }
}
