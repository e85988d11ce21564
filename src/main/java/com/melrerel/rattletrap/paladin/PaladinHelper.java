/*
 * Keeps an in-memory routing table from map z values and map ids to tusk services, plus one
 * PaladinLettuceClient per service, all built from a service list fetched over HTTP. An INIT event
 * runs syncPaladinInfo. It fetches the list, validates each entry, stores it in redis under
 * paladin_info, and then rebuilds the lookup maps and reconciles the clients in init. The static
 * getters read these shared static maps, so they return null until a sync has succeeded. The other
 * static methods use those clients, or URLs resolved per z, to read carrier, map data and header
 * values from a service's redis, to post callbacks and to fetch debug data.
 */
package com.melrerel.rattletrap.paladin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.system.dto.ServiceSyncDto;
import com.melrerel.common.system.dto.TuskServiceRpcDto;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.common.TuskServiceInfo;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: paladin工具类
 */
@Component
public class PaladinHelper implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(PaladinHelper.class);

    /**
     * Module name under which every start, failure and success of the sync is reported to
     * rattletrapInitHelper.
     */
    private static final String MODULE_SYNC_PALADIN_INFO = RattletrapInitModuleEnum.MODULE_SYNC_PALADIN_INFO.getName();
    /**
     * redis key
     */
    private static final String PALADIN_INFO = "paladin_info";

    /**
     * Map z to map id, filled in init from each service's maps; when two maps share a z, the one
     * processed last wins.
     */
    private static final ConcurrentHashMap<Integer, Integer> MAP_Z_AND_MAP_ID_MAP = new ConcurrentHashMap<>(10);

    /**
     * Map z to the id of the tusk service that owns the map; getPaladinLettuceClientByMapZ uses it
     * as the first hop to a client.
     */
    private static final ConcurrentHashMap<Integer, Integer> MAP_Z_AND_TUSK_SERVICE_ID_MAP = new ConcurrentHashMap<>(10);

    /**
     * Service id to its redis client. Unlike the other maps it is not cleared in init, so clients
     * are reused across syncs and only removed when their service disappears.
     */
    private static final ConcurrentHashMap<Integer, PaladinLettuceClient> TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP = new ConcurrentHashMap<>(10);

    /**
     * Map id to service id; syncAgain treats this map being empty as "no usable sync yet".
     */
    private static final ConcurrentHashMap<Integer, Integer> MAP_ID_AND_TUSK_SERVICE_ID = new ConcurrentHashMap<>(10);

    /**
     * Service id to service name, rebuilt on every successful init.
     */
    private static final ConcurrentHashMap<Integer, String> TUSK_SERVICE_ID_AND_TUSK_SERVICE_NAME_MAP = new ConcurrentHashMap<>(10);

    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @TuskServiceInfo
    @Override
    public void handleEvent(Event event) {
        // Only an event whose message is exactly "INIT" triggers a sync; all other events are
        // ignored.
        if ("INIT".equals(event.getMessage())) {
            syncPaladinInfo();
        }
    }

    /**
     * Returns true while no map id has been registered, either because no sync has succeeded or
     * because the synced services listed no maps.
     */
    public boolean syncAgain() {
        if (CollectionUtil.isEmpty(MAP_ID_AND_TUSK_SERVICE_ID)) {
            return true;
        }
        return false;
    }

    public static Integer getTuskServiceIdByMapId(Integer mapId) {
        return MAP_ID_AND_TUSK_SERVICE_ID.get(mapId);
    }

    public static Integer getTuskServiceIdByMapZ(Integer mapZ) {
        return MAP_Z_AND_TUSK_SERVICE_ID_MAP.get(mapZ);
    }

    public static Integer getMapId(Integer mapZ) {
        return MAP_Z_AND_MAP_ID_MAP.get(mapZ);
    }

    public static PaladinLettuceClient getPaladinLettuceClientByTuskServiceId(Integer tuskServiceId) {
        return TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP.get(tuskServiceId);
    }

    /**
     * Returns a snapshot list, so callers can iterate it while a concurrent init adds or removes
     * clients.
     */
    public static List<PaladinLettuceClient> getPaladinLettuceClientList() {
        return new ArrayList<>(TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP.values());
    }

    /**
     * Two-step lookup: z to service id, then service id to client; an unknown z returns null
     * without touching the client map.
     */
    public static PaladinLettuceClient getPaladinLettuceClientByMapZ(Integer mapZ) {
        Integer serviceId = MAP_Z_AND_TUSK_SERVICE_ID_MAP.get(mapZ);
        if (null == serviceId) {
            return null;
        }
        return TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP.get(serviceId);
    }

    /**
     * Reports the module as started, fetches the service list, validates it, writes it to redis
     * and then rebuilds memory. Every failure path returns or is caught before init runs, so a
     * failed sync leaves the maps from the last successful sync in place.
     */
    public void syncPaladinInfo() {
        try {
            rattletrapInitHelper.addInitResInfo(MODULE_SYNC_PALADIN_INFO);
            String url = LotharUtil.getRattletrapUrl("paladinInfo");
            String response = OkHttpUtil.getInstance(0).doGet(url, LotharUtil.getHeaders());
            HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
            // A missing body or a non-success code raises an alarm and records an error result
            // instead of throwing.
            if (null == resultVo || !resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
                String msg = "同步paladin信息失败, response=[" + response + "]";
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0011.getCode());
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_PALADIN_INFO, ResultEnum.ERROR.getCode(), " response=" + response);
                return;
            }
            //转换
            List<TuskServiceRpcDto> tuskServiceRpcDtoList = JSON.parseArray(JSON.toJSONString(resultVo.getData()), TuskServiceRpcDto.class);
            // An empty list is treated as a failure rather than as "no services", so existing
            // clients are not shut down by an empty response.
            if (CollectionUtil.isEmpty(tuskServiceRpcDtoList)) {
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_PALADIN_INFO, ResultEnum.ERROR.getCode(), " tuskServiceRpcDtoList is empty");
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm("paladin信息为空", PlatformAlarmEnum.LS0011.getCode());
                return;
            }
            // 参数校验
            checkPaladinInfo(tuskServiceRpcDtoList);
            // 更新内存和缓存,无法保证同时成功或失败，极限情况下可能会出现不一致
            updatePaladinInfo(tuskServiceRpcDtoList);
            log.info("[PALADIN_INFO][UPDATE]: tuskServiceRpcDtoList={}", tuskServiceRpcDtoList.toArray());
            //初始化
            init(tuskServiceRpcDtoList);
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_PALADIN_INFO, ResultEnum.SUCCESS);
        } catch (Exception e) {
            String msg = "同步paladin信息失败, exception=[" + e.getMessage() + "]";
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0011.getCode());
            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_PALADIN_INFO, ResultEnum.ERROR.getCode(), e.getMessage());
            // The exception is logged here after the alarm and the error result; the method itself
            // does not rethrow, so handleEvent returns normally.
            LoggerUtil.logError("syncPaladinInfo", e);
        }
    }

    /**
     * Checks that maps, ip, port and redisDb are present on every entry, naming the service and
     * its type in the message, because init dereferences maps and the client setup uses ip and
     * redisDb.
     */
    private void checkPaladinInfo(List<TuskServiceRpcDto> tuskServiceRpcDtoList) throws Exception {
        for (TuskServiceRpcDto tuskServiceRpcDto : tuskServiceRpcDtoList) {
            String name = tuskServiceRpcDto.getName();
            String serviceType = tuskServiceRpcDto.getServiceType();
            Assert.notNull(tuskServiceRpcDto.getMaps(), "name={} serviceType={} maps is null", new Object[]{name, serviceType});
            Assert.notEmpty(tuskServiceRpcDto.getIp(), "name={} serviceType={} ip is null", new Object[]{name, serviceType});
            Assert.notNull(tuskServiceRpcDto.getPort(), "name={} serviceType={} port is null", new Object[]{name, serviceType});
            Assert.notNull(tuskServiceRpcDto.getRedisDb(), "name={} serviceType={} redisDb is null", new Object[]{name, serviceType});
        }
    }

    /**
     * Lookup maps are cleared and refilled in place, so a concurrent getter can see them empty or
     * partly filled until the loop below finishes.
     */
    private void init(List<TuskServiceRpcDto> tuskServiceRpcDtoList) {
        MAP_Z_AND_MAP_ID_MAP.clear();
        MAP_Z_AND_TUSK_SERVICE_ID_MAP.clear();
        MAP_ID_AND_TUSK_SERVICE_ID.clear();
        TUSK_SERVICE_ID_AND_TUSK_SERVICE_NAME_MAP.clear();

        // 删除已不再帕拉丁服务中的老数据
        List<Integer> removePaladinLettuceClientKeyList = new ArrayList<>();
        // Reconciles clients against the new list. For example, with clients for ids 1 and 2 and a
        // list holding ids 2 and 3, client 1 is shut down and removed, 2 is kept, and 3 is created
        // below.
        for (Map.Entry<Integer, PaladinLettuceClient> entry : TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP.entrySet()) {
            if (tuskServiceRpcDtoList.stream().noneMatch(tuskServiceRpcDto -> tuskServiceRpcDto.getId().equals(entry.getKey()))) {
                entry.getValue().shutdownLettuceClient();
                removePaladinLettuceClientKeyList.add(entry.getKey());
            }
        }
        // Keys are collected during the scan and removed afterwards, once every stale client has
        // been shut down.
        removePaladinLettuceClientKeyList.forEach(TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP::remove);

        for (TuskServiceRpcDto tuskServiceRpcDto : tuskServiceRpcDtoList) {
            // Every map of the service registers its z and its id against the service id.
            tuskServiceRpcDto.getMaps().forEach(tkMapVo -> {
                MAP_Z_AND_MAP_ID_MAP.put(tkMapVo.getZ(), tkMapVo.getId());
                MAP_Z_AND_TUSK_SERVICE_ID_MAP.put(tkMapVo.getZ(), tuskServiceRpcDto.getId());
                MAP_ID_AND_TUSK_SERVICE_ID.put(tkMapVo.getId(), tuskServiceRpcDto.getId());
            });
            TUSK_SERVICE_ID_AND_TUSK_SERVICE_NAME_MAP.put(tuskServiceRpcDto.getId(), tuskServiceRpcDto.getName());

            // 如果 lettuceClient 不存在或db发生变化则更新
            PaladinLettuceClient paladinLettuceClient = getPaladinLettuceClientByTuskServiceId(tuskServiceRpcDto.getId());
            // A client is rebuilt only when none exists or the redis db number changed; a changed
            // ip with the same db keeps the existing client.
            if (null == paladinLettuceClient
                    || !paladinLettuceClient.getPaladinRedisConfig().getDb().equals(tuskServiceRpcDto.getRedisDb())) {
                addPaladinLettuce(tuskServiceRpcDto.getId(), tuskServiceRpcDto.getIp(), tuskServiceRpcDto.getRedisDb());
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static void addPaladinLettuce(Integer serviceId, String redisHost, Integer redisDb) {
        PaladinRedisConfig paladinRedisConfig = new PaladinRedisConfig();
        // Only logs when the bean is missing; the requireNonNull on the next line then throws
        // NullPointerException, which reaches the catch in syncPaladinInfo.
        if (null == SpringContextUtil.getBean(PaladinRedisConfig.class)) {
            log.error("PaladinRedisConfig is null");
        }
        BeanUtils.copyProperties(Objects.requireNonNull(SpringContextUtil.getBean(PaladinRedisConfig.class)), paladinRedisConfig);
        paladinRedisConfig.setHost(redisHost);
        paladinRedisConfig.setDb(redisDb);
        if ("192.168.88.74".equals(redisHost)){
            paladinRedisConfig.setPw("REDIS_PASSWORD_PLACEHOLDER");
        }
        PaladinLettuceClient paladinLettuceClient = new PaladinLettuceClient(paladinRedisConfig);
        // put replaces any client already stored under this service id.
        TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP.put(serviceId, paladinLettuceClient);
    }

    private void updatePaladinInfo(List<TuskServiceRpcDto> tuskServiceRpcDtoList) {
        // Stores the validated list under paladin_info so getPaladinInfo can read it without
        // another HTTP call.
        RattletrapLettuceClient.getInstance().set(PALADIN_INFO, tuskServiceRpcDtoList);
    }

    /**
     * Reads the list stored by updatePaladinInfo and returns an empty list when the key is absent.
     */
    public static List<TuskServiceRpcDto> getPaladinInfo() {
        List<TuskServiceRpcDto> tuskServiceRpcDtoList = new ArrayList<>(0);
        Object obj = RattletrapLettuceClient.getInstance().get(PALADIN_INFO);
        if(null != obj) {
            tuskServiceRpcDtoList = JSONArray.parseArray(JSON.toJSONString(obj), TuskServiceRpcDto.class);
        }
        return tuskServiceRpcDtoList;
    }

    /**
     * 回调
     *
     * @param mapZ
     * @param body
     * @param areaCode
     * @return
     */
    public static HttpResult callbackMerlinAreaStatus(Integer mapZ, String body, int debug, String areaCode) {
        // The debug flag and areaCode are passed into the URL for this z.
        String url = LotharUtil.getPaladinUrl(mapZ, "syncMerlinAreaStatus", areaCode, debug);
        return callback(mapZ, body, url);
    }

    public static boolean callbackTrayId(Integer mapZ, String body) {
        String url = LotharUtil.getPaladinUrl(mapZ, "syncTrayIdFeedback");
        HttpResult resultVo = callback(mapZ, body, url);
        // A missing URL or response gives false; any code other than the ERROR code counts as
        // success.
        return null != resultVo && !ResultEnum.ERROR.getCode().equals(resultVo.getCode());
    }

    /**
     * Returns null when no URL exists for this z, so callers must handle null; otherwise it posts
     * the body as JSON and parses the reply.
     */
    private static HttpResult callback(Integer mapZ, String body, String url) {
        if (StringUtil.isEmpty(url)) {
            log.warn("[PALADIN_URL]: z={} not found", mapZ);
            return null;
        }
        String response = OkHttpUtil.getInstance(0).doPostJson(url, body, LotharUtil.getHeaders());
        HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
        return resultVo;
    }

    /**
     * Deletes the same six fixed status and task keys from every registered service's redis.
     */
    public void resetAllPaladin() {
        for (PaladinLettuceClient paladinLettuceClient : TUSK_SERVICE_ID_AND_PALADIN_LETTUCE_MAP.values()) {
            paladinLettuceClient.del("paladin:device:status");
            paladinLettuceClient.del("paladin:device_cmd_sts_update");
            paladinLettuceClient.del("paladin:device:activity");
            paladinLettuceClient.del("merlin:device_cmd");
            paladinLettuceClient.del("merlin:hist:task");
            paladinLettuceClient.del("merlin:task");
        }
    }

    /**
     * 获取 paladin:device:activity 信息
     *
     * @param mapZ
     * @param vars
     * @return
     */
    public static HttpResult debugDevice4PaladinActivity(Integer mapZ, String... vars) {
        String url = LotharUtil.getPaladinDebugUrl(mapZ, "debugDeviceActivity", vars);
        // Unlike callback, an unknown z yields HttpResult.error() instead of null.
        if (StringUtil.isEmpty(url)) {
            log.warn("[PALADIN_URL]: z={} not found", mapZ);
            return HttpResult.error();
        }
        String response = OkHttpUtil.getInstance(0).doGet(url, LotharUtil.getHeaders());
        return JSON.parseObject(response, HttpResult.class);
    }

    /**
     * 获取 merlin:task 信息
     *
     * @param mapZ
     * @param vars
     * @return
     */
    public static HttpResult debugDevice4PaladinTask(Integer mapZ, String... vars) {
        String url = LotharUtil.getPaladinDebugUrl(mapZ, "debugDeviceTask", vars);
        if (StringUtil.isEmpty(url)) {
            log.warn("[PALADIN_URL]: z={} not found", mapZ);
            return HttpResult.error();
        }
        String response = OkHttpUtil.getInstance(0).doGet(url, LotharUtil.getHeaders());
        return JSON.parseObject(response, HttpResult.class);
    }

    public static String getTuskServiceName(Integer serviceId) {
        return TUSK_SERVICE_ID_AND_TUSK_SERVICE_NAME_MAP.get(serviceId);
    }

    /**
     * The array holds name and value pairs: index 1 gets the token and index 3 the service id.
     * Both stay empty strings when service_info_paladin is absent or carries no serviceInfo.
     */
    public static String[] getHeaders(Integer tuskServiceId) {
        PaladinLettuceClient paladinLettuceClient = getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        // 设置token和serviceId
        String[] headers = new String[]{"X-TOKEN", "", "TUSK-SERVICE-ID", ""};
        Object obj = paladinLettuceClient.get("service_info_paladin");
        if (null == obj) {
            return headers;
        }
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(obj), ServiceSyncDto.class);
        TuskServiceRpcDto tuskServiceRpcDto = serviceSyncDto.getServiceInfo();
        if (null == tuskServiceRpcDto) {
            return headers;
        }
        headers[1] = tuskServiceRpcDto.getToken();
        headers[3] = tuskServiceRpcDto.getId().toString();
        return headers;
    }

    /**
     * Throws with a hint to resync when the service has no client or the carrier hash has no field
     * for carrierType, and otherwise returns that field as a JSONObject.
     */
    public static JSONObject getCarrier(Integer tuskServiceId, String carrierType) throws Exception {
        PaladinLettuceClient paladinLettuceClient = getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        if (null == paladinLettuceClient) {
            String msg = String.format("[PALADIN_LETTUCE_CLIENT]: tuskServiceId=%s " +
                    "paladinLettuceClient is nonexistent, try sync rattletrap", tuskServiceId);
            throw new Exception(msg);
        }
        Object carrier = paladinLettuceClient.hget("carrier", carrierType);
        if (null == carrier) {
            String msg = String.format("[CARRIER]: tuskServiceId=%s carrierId=%s " +
                    "is nonexistent, try sync paladin", tuskServiceId, carrierType);
            throw new Exception(msg);
        }
        return JSON.parseObject(JSON.toJSONString(carrier));
    }

    public static String getMapDataCode(Integer tuskServiceId, JSONObject request) throws Exception {
        PaladinLettuceClient paladinLettuceClient = getPaladinLettuceClientByTuskServiceId(tuskServiceId);
        if (null == paladinLettuceClient) {
            String msg = String.format("[PALADIN_LETTUCE_CLIENT]: tuskServiceId=%s " +
                    "paladinLettuceClient is nonexistent, try sync rattletrap", tuskServiceId);
            throw new Exception(msg);
        }
        // Expects request.cmd.info to be a non-empty array; only its first element supplies the
        // coordinates.
        JSONArray info = request.getJSONObject("cmd").getJSONArray("info");
        if (CollectionUtil.isEmpty(info)) {
            String msg = String.format("[MERLIN_CMD_INFO]: request=%s " +
                    "is nonexistent, please check merlin:device_cmd", request);
            throw new Exception(msg);
        }
        request = info.getJSONObject(0);
        Integer x = request.getInteger("x");
        Integer y = request.getInteger("y");
        Integer z = request.getInteger("z");
        // The hash field is x_y, or x_y_z when z is present: x=3, y=5 gives "3_5", and adding z=2
        // gives "3_5_2".
        String key = x + "_" + y;
        if (z != null) {
            key = x + "_" + y + "_" + z;
        }
        Object obj = paladinLettuceClient.hget("lothar:map_data", key);
        if (null == obj) {
            String msg = String.format("[MAP_DATA]: tuskServiceId=%s " +
                    "mapData=%s is nonexistent, try sync paladin", tuskServiceId, key);
            throw new Exception(msg);
        }
        // The stored entry is converted to a JSONObject and only its dataCode is returned.
        return JSON.parseObject(JSON.toJSONString(obj)).getString("dataCode");
    }
}
