package com.melrerel.rattletrap.lothar;

/**
 * <description> 远程调用应用项目Util </description>
 */
public class RpcUtil {

    /**
     * <description> 获取通用Path路径 </description>
     *
     * @param serverAddr rpc服务的 地址+端口 (如: 203.0.113.32:7095)
     * @param serverName 指定服务名
     * @param method     方法路径，例如：testEcho
     * @return java.lang.String  例如：https://203.0.113.32:7095/lothar/testEcho
     */
    public static String getCommonPath(String serverAddr, String serverName, String method, Object... vars) {

        if (!serverAddr.startsWith("https://")) {
            serverAddr = "https://" + serverAddr;
        }
        if (!serverName.startsWith("/")) {
            serverName = "/" + serverName;
        }

        if (!method.startsWith("/")) {
            method = "/" + method;
        }

        // An empty serverName becomes "/", and then it is left out so the URL does not get a
        // double slash.
        StringBuilder urlBuilder = new StringBuilder(1 == serverName.length() ? serverAddr  + method : serverAddr + serverName + method);
        for (int i = 0; i < vars.length; i++) {
            urlBuilder.append("/").append(vars[i]);
        }
        return urlBuilder.toString();
    }
}
