/*
 * Lists the four timestamped events of a traced call, in the order client start, server receive,
 * server send and client receive. Each one pairs a two-letter key with a lowercase label.
 */
package com.melrerel.common.middleware.googledapper.enums;

/**
 * @Description:
 *  google dapper 相关常量
 */
public enum TuskDapperAnnotationNameEnum{

    /**
     * 客户端开始请求
     */
    CLIENT_START("CS","client_start"),

    /**
     * 服务端收到请求
     */
    SERVER_RECEIVE("SR","server_receive"),

    /**
     * 服务端开始返回
     */
    SERVER_SEND("SS","server_send"),

    /**
     * 客户端收到服务器返回
     */
    CLIENT_RECEIVE("CR","client_receive");

    private String key;

    private String i18n;

    public String getKey() {
        return key;
    }

    public String getI18n() {
        return i18n;
    }

    /**
     * This constructor leaves key and i18n null, so getKey and getI18n would return null for a
     * constant built with it.
     */
    TuskDapperAnnotationNameEnum(){

    }

    TuskDapperAnnotationNameEnum(String key,String i18n){
        this.key = key;
        this.i18n = i18n;
    }
}
