package com.melrerel.rattletrap.lothar;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.map.dto.TkMapVo;
import com.melrerel.common.system.dto.ServiceSyncDto;
import com.melrerel.common.system.dto.TuskServiceRpcDto;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.rattletrap.common.TuskServiceInfo;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.paladin.PaladinHelper;

import java.util.List;

/**
 * <description> Lothar路径Util </description>
 */
public class LotharUtil {

    /**
     * <description> 获取本模块的HTTP请求路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getRattletrapUrl(String method, Object... vars) {
        // The vars become extra path segments after the method.
        return getUrl("rattletrap", method, vars);
    }

    /**
     * <description> 获取paladin模块的HTTP请求路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getPaladinUrl(String method) {
        // With two arguments Java picks the fixed-arity getUrl overload; it builds the same path
        // as the varargs one with no vars.
        return getUrl("paladin", method);
    }

    /**
     * <description> 获取区域下可用的Paladin请求路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getPaladinUrl(Integer z, String method, Object... vars) {
        // Paladin instances come from PaladinHelper; none gives null.
        List<TuskServiceRpcDto> tuskServiceRpcDtoList = PaladinHelper.getPaladinInfo();
        if (CollectionUtil.isEmpty(tuskServiceRpcDtoList)) {
            return null;
        }
        String paladinAddr = "";
        // No break, so when several instances serve area z the last matching one in the list is
        // used.
        for (TuskServiceRpcDto tuskServiceRpcDto : tuskServiceRpcDtoList) {
            if (matchZ(z, tuskServiceRpcDto.getMaps())) {
                paladinAddr = tuskServiceRpcDto.getIp() + ":" + tuskServiceRpcDto.getPort();
            }
        }

        // Null when no instance serves z.
        if (StringUtil.isEmpty(paladinAddr)) {
            return null;
        }

        return RpcUtil.getCommonPath(paladinAddr, "paladin", method, vars);
    }

    /**
     * <description> 获取区域下可用的Paladin调试请求路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getPaladinDebugUrl(Integer z, String method, Object... vars) {
        // Same selection as getPaladinUrl; only the server path differs.
        List<TuskServiceRpcDto> tuskServiceRpcDtoList = PaladinHelper.getPaladinInfo();
        if (CollectionUtil.isEmpty(tuskServiceRpcDtoList)) {
            return null;
        }
        String paladinAddr = "";
        for (TuskServiceRpcDto tuskServiceRpcDto : tuskServiceRpcDtoList) {
            if (matchZ(z, tuskServiceRpcDto.getMaps())) {
                paladinAddr = tuskServiceRpcDto.getIp() + ":" + tuskServiceRpcDto.getPort();
            }
        }

        if (StringUtil.isEmpty(paladinAddr)) {
            return null;
        }

        return RpcUtil.getCommonPath(paladinAddr, "paladin/debug", method, vars);
    }

    /**
     * True as soon as any map of the instance has the same z; an instance with no maps never
     * matches.
     */
    private static boolean matchZ(Integer z, List<TkMapVo> mapVos) {
        boolean matched = false;
        for (TkMapVo mapVo : mapVos) {
            if (z.equals(mapVo.getZ())) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     * <description> 获取WebSocket的路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getWsUrl(String host, Integer port, String method) {
        // Plain ws scheme, with host, port and method joined as given and no slash added.
        return "ws://" + host + ":" + port + "/" + method;
    }

    /**
     * <description> 获取HTTP请求路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getUrl(String server, String method) {
        // Only the Lothar host is read from the cached service info; without it the result is an
        // empty string, not null.
        Object value = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == value) {
            return "";
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(value), ServiceSyncDto.class);
        String lotharAddr = serviceSyncDto.getLotharInfo().getHost();
        return RpcUtil.getCommonPath(lotharAddr, server, method);
    }

    /**
     * <description> 获取HTTP请求路径 </description>
     *
     * @param server 服务名
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getUrl(String server, String method, Object... vars) {
        // Same as the fixed-arity overload, but the vars are passed on as extra path segments.
        Object value = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == value) {
            return "";
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(value), ServiceSyncDto.class);
        String lotharAddr = serviceSyncDto.getLotharInfo().getHost();
        return RpcUtil.getCommonPath(lotharAddr, server, method, vars);
    }

    /**
     * <description> 获取rattletrap请求lothar的路径 </description>
     *
     * @param method 方法（路径）
     * @return java.lang.String
     */
    public static String getLotharRpcUrl(String method) {
        return getUrl("rpc", method);
    }

    /**
     * <description> 获取http请求头部 </description>
     *
     * @return java.lang.String[] [4] KEY[X-TOKEN]-VALUE[token-value]; KEY[TUSK-SERVICE-ID]-VALUE[tuskServiceId-value]
     */
    public static String[] getHeaders() {

        // Alternating name/value pairs; both values stay at their initial value when the service
        // info or its serviceInfo part is absent.
        String[] headers = {"X-TOKEN", "", "TUSK-SERVICE-ID", ""};
        Object value = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == value) {
            return headers;
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(value), ServiceSyncDto.class);
        TuskServiceRpcDto tuskServiceRpcDto = serviceSyncDto.getServiceInfo();
        if (null == tuskServiceRpcDto) {
            return headers;
        }

        headers[1] = tuskServiceRpcDto.getToken();
        // Fills the token value and this service's id as text, matching the name positions before
        // them.
        headers[3] = tuskServiceRpcDto.getId().toString();
        return headers;
    }

    /**
     * Null only when nothing is cached; the id is read from serviceInfo directly.
     */
    public static Integer getTuskServiceId() {
        Object value = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == value) {
            return null;
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(value), ServiceSyncDto.class);
        TuskServiceRpcDto tuskServiceRpcDto = serviceSyncDto.getServiceInfo();
        return tuskServiceRpcDto.getId();
    }

    /**
     * <description> 获取电子地图的url </description>
     *
     * @return java.lang.String
     */
    @TuskServiceInfo
    public static String getMapOptUrl() {

        Object value = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == value) {
            return "";
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(value), ServiceSyncDto.class);
        TuskServiceRpcDto tuskServiceRpcDto = serviceSyncDto.getServiceInfo();
        String rattletrapIp = tuskServiceRpcDto.getIp();
        Integer port = tuskServiceRpcDto.getPort();
        return RpcUtil.getCommonPath(rattletrapIp + ":" + port, "rattletrap", "");
    }

    /**
     * Returns this service's own name from serviceInfo, or null when nothing is cached.
     */
    public static String getTuskServiceName() {
        Object value = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == value) {
            return null;
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(value), ServiceSyncDto.class);
        TuskServiceRpcDto tuskServiceRpcDto = serviceSyncDto.getServiceInfo();
        return tuskServiceRpcDto.getName();
    }

}
