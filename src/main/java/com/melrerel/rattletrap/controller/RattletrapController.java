/*
 * Exposes HTTP endpoints under /rattletrap that take device activity, chain and trigger reports,
 * reset or delete stored device state, and read current status back, with each handler logging by
 * device name and handing the work to RattletrapService. The read path merges the stored
 * activity's response keys with the latest status held by DeviceStatusReqListener before
 * returning. The sync endpoint validates incoming service connection details, stores them in Redis
 * under the SERVICE_INFO key, then clears init info and starts async initialization.
 * checkLotharInfo later reads that same key back. The controller is registered only when the
 * "test" profile is not active.
 */
package com.melrerel.rattletrap.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.device.dto.DeviceChain;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.extra.controller.AbstractRpcController;
import com.melrerel.common.redis.util.RedisUtil;
import com.melrerel.common.system.dto.ServiceSyncDto;
import com.melrerel.common.system.dto.TuskServiceRpcDto;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.ValidUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.init.RattletrapInit;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.service.RattletrapService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rattletrap")
@Profile("!test")
public class RattletrapController extends AbstractRpcController {

    private static final Logger log = LoggerFactory.getLogger(RattletrapController.class);

    /**
     * The service does all persistence and lookup, so the handlers only log, adjust the request
     * where needed and wrap the outcome in HttpResult.
     */
    @Autowired
    private RattletrapService rattletrapService;
    @Autowired
    private RattletrapInit rattletrapInit;
    @Autowired
    private RattletrapInitHelper rattletrapInitHelper;

    /**
     * 保存乐高上报的设备状态
     */
    @PostMapping("/doDeviceActivity")
    public HttpResult doDeviceActivity(@RequestBody RattletrapDeviceActivity deviceActivity) throws Exception {
        LogUtil.debug(deviceActivity.getDeviceName(), "[DEVICE_ACTIVITY][ACCEPT]：deviceName={} {}", deviceActivity.getDeviceName(), deviceActivity);
        // uuid is filled from the body's uid, and time is overwritten with the server's receipt
        // time, so any client-sent time is discarded. These fields must be set before
        // saveDeviceActivity, which receives this same object.
        deviceActivity.setUuid(deviceActivity.getUid());
        deviceActivity.setTime(DateUtil.currentMilli());
        deviceActivity.setFrom("LEGO");
        rattletrapService.saveDeviceActivity(deviceActivity);
        return HttpResult.success();
    }

    /**
     * 保存上报的设备状态链
     */
    @PostMapping("/doDeviceChain")
    public HttpResult doDeviceChain(@RequestBody DeviceChain deviceChain) throws Exception {
        LogUtil.debug(deviceChain.getDeviceName(), "[DEVICE_CHAIN][ACCEPT]: deviceName={} {}", deviceChain.getDeviceName(), deviceChain);
        rattletrapService.saveDeviceChain(deviceChain);
        return HttpResult.success();
    }

    /**
     * 重置设备状态
     */
    @GetMapping("/resetDeviceActivity")
    public HttpResult reset(@RequestParam String deviceType,
                            @RequestParam String deviceName) {
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][RESET]：deviceName={}", deviceName);
        // The request lists deviceType first, but the service takes deviceName first, so the
        // arguments are swapped here on purpose.
        rattletrapService.reset(deviceName, deviceType);
        return HttpResult.success();
    }

    @GetMapping("/resetDeviceTrigger")
    public HttpResult resetDeviceTrigger(@RequestParam String deviceType,
                                         @RequestParam String deviceName,
                                         @RequestParam String triggerId) {
        LogUtil.debug(deviceName, "[DEVICE_TRIGGER][RESET]：deviceName={} deviceType={} triggerId={}", deviceName, deviceType, triggerId);
        rattletrapService.resetDeviceTrigger(deviceName, deviceType, triggerId);
        return HttpResult.success();
    }

    /**
     * The whole trigger body goes to the service unchanged, and its name, type and id are logged
     * separately for search.
     */
    @PostMapping("/optDeviceTrigger")
    public HttpResult optDeviceTrigger(@RequestBody DeviceTrigger deviceTrigger) throws Exception {
        LogUtil.debug(deviceTrigger.getDeviceName(), "[DEVICE_TRIGGER][OPT]：deviceName={} deviceType={} triggerId={} {}",
                deviceTrigger.getDeviceName(), deviceTrigger.getDeviceType(), deviceTrigger.getTriggerId(), deviceTrigger);
        rattletrapService.optDeviceTrigger(deviceTrigger);
        return HttpResult.success();
    }

    /**
     * 重置设备的某项能力
     *
     * @param deviceType： 设备类型
     * @param deviceName： 设备名称
     * @param capability：能力
     */
    @GetMapping("/resetCapability/{deviceType}/{deviceName}/{capability}")
    public HttpResult resetCapability(@PathVariable String deviceType,
                                      @PathVariable String deviceName,
                                      @PathVariable String capability) throws Exception {
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][RESET][CAPABILITY]: deviceName={} capability={}", deviceName, capability);
        rattletrapService.resetCapability(deviceName, deviceType, capability);
        return HttpResult.success();
    }

    /**
     * 获取设备当前的状态
     *
     * @param deviceName： 设备名称
     * @param deviceType： 设备类型
     */
    @GetMapping("/getDeviceActivity")
    public HttpResult getDeviceActivity(@RequestParam String deviceName,
                                        @RequestParam String deviceType) throws Exception {
        LogUtil.debug(deviceName, "[DEVICE_ACTIVITY][GET]: deviceName={} deviceType={}", deviceName, deviceType);
        RattletrapDeviceActivity activity = rattletrapService.getDeviceActivity(deviceName, deviceType);
        // Builds a map whose value equals its key for each key in the stored response, e.g. a
        // response of {"power":"on","temp":22} gives {"power":"power","temp":"temp"}.
        JSONObject currentRsp = new JSONObject();
        JSONObject responseMap = JSONObject.parseObject(activity.getResponse());
        for (String key : responseMap.keySet()) {
            currentRsp.put(key, key);
        }
        JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);
        // With no cached status for this device, the key-to-key map is returned as is. Otherwise
        // it is replaced by the result JsonParseUtil.parse builds from it and the status.
        if (null != deviceStatus) {
            currentRsp = JsonParseUtil.parse(currentRsp, deviceStatus);
        }
        // The merged map goes back as a JSON string on the same activity object that is returned,
        // so the caller gets both stored and current data in one response.
        activity.setCurrentRsp(JSON.toJSONString(currentRsp));
        return HttpResult.success(activity);
    }

    @ResponseBody
    @GetMapping("/deleteDevice")
    public HttpResult delete(@RequestParam String deviceName, @RequestParam(required = false) String deviceType) throws Exception {
        LogUtil.debug(deviceName, "[DEVICE][DELETE][REQUEST]: deviceType = {} deviceName={}", deviceType, deviceName);
        rattletrapService.deleteDevice(deviceName, deviceType);
        return HttpResult.success();
    }

    /**
     * 校验并缓存同步的服务信息(ip,port,token,id等),然后重置初始化信息并异步初始化
     *
     * @param serviceSyncDto
     */
    @PostMapping("/sync")
    public HttpResult syncServiceInfo(@RequestBody ServiceSyncDto serviceSyncDto) throws Exception {
        log.debug("syncServiceInfo: request={}", serviceSyncDto);
        // Validation runs before the Redis write. A failed Assert throws and ends the request, so
        // invalid service info is never stored and init is not restarted.
        checkServiceInfo(serviceSyncDto);

        // Each sync replaces the previous entry under the same key.
        RattletrapLettuceClient.getInstance().set(RattletrapRedisKeyEnum.SERVICE_INFO.getValue(), serviceSyncDto);

        JSONObject res = new JSONObject();
        res.put("redisInfo", RedisUtil.getInstance().getRedisInfo());
        res.put("moduleInfo", RattletrapInitModuleEnum.MODULES);

        // Init info is reset before asyncInit so the new run starts from cleared state. The
        // response returns without waiting for init to finish.
        rattletrapInitHelper.resetInitInfo();
        rattletrapInit.asyncInit();

        return HttpResult.success(res);
    }

    /**
     * Requires serviceInfo to be present with a valid IP and port, a non-empty token and a
     * non-null id. Each check throws with its own message on the first failure.
     */
    private void checkServiceInfo(ServiceSyncDto serviceSyncDto) throws Exception {
        TuskServiceRpcDto serviceInfo = serviceSyncDto.getServiceInfo();
        Assert.notNull(serviceInfo, "serviceInfo is null");
        Assert.isTrue(ValidUtil.isValidIP(serviceInfo.getIp()), "ip={} ip is invalid", serviceInfo.getIp());
        Assert.isTrue(ValidUtil.isValidPort(serviceInfo.getPort()), "port={} port is invalid", serviceInfo.getPort());
        Assert.notEmpty(serviceInfo.getToken(), "token is null");
        Assert.notNull(serviceInfo.getId(), "id is null");
    }

    @ResponseBody
    @GetMapping("/checkLotharInfo")
    public HttpResult checkLotharInfo() {
        // A missing entry means no sync has happened yet, and an error result is returned instead
        // of a host.
        Object obj = RattletrapLettuceClient.getInstance().get(RattletrapRedisKeyEnum.SERVICE_INFO.getValue());
        if (null == obj)
            return HttpResult.error("empty url");
        // The cached value is serialized to a JSON string and parsed back so it becomes a
        // ServiceSyncDto whatever type Redis returned it as.
        ServiceSyncDto serviceSyncDto = JSON.parseObject(JSON.toJSONString(obj), ServiceSyncDto.class);
        String lotharAddr = serviceSyncDto.getLotharInfo().getHost();
        return HttpResult.success(ImmutableMap.of("host", lotharAddr));
    }

    @ResponseBody
    @GetMapping("/getRobotInfo")
    public HttpResult getRobotInfo() {
        log.debug("getRobotInfo");
        // The service result is wrapped as is, and nothing here filters or transforms it.
        return HttpResult.success(rattletrapService.getRobotInfo());
    }

    @ResponseBody
    @GetMapping("/getChargeInfo")
    public HttpResult getChargeInfo() {
        log.debug("getChargeInfo");
        // Same pass-through as getRobotInfo, here for charging data.
        return HttpResult.success(rattletrapService.getChargeInfo());
    }

}
