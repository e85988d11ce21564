/*
 * On an "INIT" event, fetches the device configuration from a remote HTTP endpoint and checks each
 * entry with assertions. It then sorts the non-charging devices into listeners, for devices whose
 * role is client, and outgoing connections, for devices whose role is server. Listeners and PLC
 * connections left in static registries whose port or ip:port is missing from the new
 * configuration are closed first. Then TCP/UDP listeners and Omron FINS, Modbus TCP and Siemens S7
 * clients are started or refreshed, and the device, trigger and map-device caches are replaced.
 * The registries outlive each run, so a repeated INIT reuses listeners and connections that are
 * still configured instead of reopening them.
 */
package com.melrerel.rattletrap.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceActivity;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.dto.DeviceTrigger;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.map.dto.MapAreaDto;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.common.system.dto.ServerProtocol;
import com.melrerel.common.task.enums.DataFlowDirectionEnum;
import com.melrerel.common.task.enums.MsgFormatEnum;
import com.melrerel.common.task.enums.ProtocolRoleEnum;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.common.TuskServiceInfo;
import com.melrerel.rattletrap.common.ValidUtil;
import com.melrerel.rattletrap.config.ClientProtocol;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.config.DeviceTriggerConfigHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.PromiseHelper;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcConfigHelper;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcNettyTcpClient;
import com.melrerel.rattletrap.init.RattletrapInitModuleEnum;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.melrerel.rattletrap.lothar.MapAreaHelper;
import com.melrerel.rattletrap.protocol.AbstractServer;
import com.melrerel.rattletrap.protocol.omron.OmRonClient;
import com.melrerel.rattletrap.protocol.omron.OmRonCmdHelper;
import com.melrerel.rattletrap.protocol.omron.OmRonNettyTcpClient;
import com.melrerel.rattletrap.protocol.omron.controller.OmRonCmd;
import com.melrerel.rattletrap.protocol.s7.S7ClientHelper;
import com.melrerel.rattletrap.protocol.tcp.DelimiterServer;
import com.melrerel.rattletrap.protocol.tcp.FixedLengthServer;
import com.melrerel.rattletrap.protocol.tcp.FixedLengthStringServer;
import com.melrerel.rattletrap.protocol.tcp.JsonServer;
import com.melrerel.rattletrap.protocol.tcp.LengthFieldAbstractServer;
import com.melrerel.rattletrap.protocol.udp.JsonUdpServer;
import com.melrerel.rattletrap.service.alarm.TuskServiceAlarmHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 检查协议初始化
 * </p>
 */
@Component
public class ProtocolRunner implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(ProtocolRunner.class);


    /**
     * Prefixes for init result entry names. The TCP and UDP prefixes are joined with a port, so
     * TCP_SERVER_ with port 9000 gives TCP_SERVER_9000. The client prefixes are joined with
     * ip_port.
     */
    public static final String PREFIX_TCP_SERVER = "TCP_SERVER_";

    public static final String PREFIX_MODBUS_CLIENT = "MODBUS_CLIENT_";

    public static final String PREFIX_FINS_TCP_CLIENT = "FINS_TCP_CLIENT_";

    public static final String PREFIX_SIEMENS_S7_CLIENT = "SIEMENS_S7_CLIENT_";

    /**
     * Also used for IO and MODBUS_RTU listeners, since initServerProtocol serves those with the
     * same UDP server.
     */
    public static final String PREFIX_UDP_SERVER = "UDP_SERVER_";

    private static final String MODULE_SYNC_DEVICE_INFO = RattletrapInitModuleEnum.MODULE_SYNC_DEVICE_INFO.getName();

    /**
     * Running listeners keyed by port. The map is static, so it keeps listeners between INIT runs.
     * Only AbstractServer values are closed or have their device lists updated; other values stay
     * as they are.
     */
    public static final ConcurrentHashMap<Integer, Object> PORT_AND_SERVER_MAP = new ConcurrentHashMap<>(10);

    /**
     * Listeners bind on every local interface and not on the device's address.
     */
    private static final String HOST = "0.0.0.0";

    /**
     * Records the init result for each module: addInitResInfo registers an entry and
     * syncInitResInfo sets its outcome.
     */
    @Autowired
    public RattletrapInitHelper rattletrapInitHelper;

    @Autowired
    private TuskServiceAlarmHelper tuskServiceAlarmHelper;

    @Autowired
    private OmRonCmdHelper omRonCmdHelper;

    @Autowired
    private S7ClientHelper s7ClientHelper;

    @Autowired
    private TuskPlcCmdHelper tuskPlcCmdHelper;

    /**
     * <p>
     * 收到INIT事件时同步并初始化配置
     * </p>
     *
     */
    @TuskServiceInfo
    public void handleEvent(Event event) {
            // Only the "INIT" message acts; any other event is ignored. Calling equals on the
            // literal also handles a null message.
            if("INIT".equals(event.getMessage())){
                try {
                    // A null return, from a failed request or a non-success code, skips init the
                    // same way an empty list does. The running listeners and connections then keep
                    // their previous configuration.
                    List<DeviceConfig> deviceConfigList = syncDeviceConfig();
                    if (!CollectionUtil.isEmpty(deviceConfigList)) {
                        init(deviceConfigList);
                    }
                } catch (Exception e) {
                    // Exceptions from init, such as a listener that fails to start, are only
                    // logged here. They don't reach the event dispatcher.
                    LoggerUtil.logError("protocolRunner asyncInit", e);
                }
            }
    }

    /**
     * 拉取同步配置信息
     * @return 同步结果
     */
    private List<DeviceConfig> syncDeviceConfig() {
        List<DeviceConfig> deviceConfigs = null;
        try {
            // The entry is registered before the request so that every later outcome, success or
            // error, has an entry to update.
            rattletrapInitHelper.addInitResInfo(MODULE_SYNC_DEVICE_INFO);

            String url = LotharUtil.getRattletrapUrl("deviceConfig");
            String response = OkHttpUtil.getInstance(0).doGet(url, LotharUtil.getHeaders());
            HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
            // resultVo is checked for null before its code is compared with the success code.
            if (null != resultVo && resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
                // Success is recorded before the payload is converted and validated. A failure in
                // those steps goes to the catch block below, which records an error for the same
                // module.
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_DEVICE_INFO, ResultEnum.SUCCESS);
                // The generic data field is serialized back to JSON text and parsed again to get a
                // typed DeviceConfig list.
                deviceConfigs = JSON.parseArray(JSON.toJSONString(resultVo.getData()), DeviceConfig.class);
                // check device config is valid or not
                checkDeviceConfig(deviceConfigs);
            } else {
                // The raw response is embedded in both the alarm text and the init result, so the
                // server's reply can be seen there.
                String msg = "同步设备配置信息失败, response=["+response+"]";
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0009.getCode());
                rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_DEVICE_INFO, ResultEnum.ERROR.getCode(), " response=" + response);
            }
        } catch (Exception e) {
            // This block catches network errors, JSON parse errors and failed assertions from
            // checkDeviceConfig. All of them are reported under alarm LS0009.
            String msg = "同步设备配置信息异常, exception=["+e.getMessage()+"]";
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.LS0009.getCode());

            rattletrapInitHelper.syncInitResInfo(MODULE_SYNC_DEVICE_INFO, ResultEnum.ERROR.getCode(), e.getMessage());
            LoggerUtil.logError("syncDeviceConfig", e);
        }
        return deviceConfigs;
    }

    /**
     * Every device needs a name, a mapZ and a deviceId. The first failed assertion throws and
     * stops the loop, so later devices are not checked.
     */
    private void checkDeviceConfig(List<DeviceConfig> deviceConfigs) throws Exception {
        for (DeviceConfig deviceConfig : deviceConfigs) {
            // check base parameter of device config
            String deviceName = deviceConfig.getDeviceName();
            Assert.notEmpty(deviceName, "deviceName is null");
            Assert.notNull(deviceConfig.getMapZ(), "deviceName={} mapZ is null", deviceName);
            Assert.notEmpty(deviceConfig.getDeviceId(), "deviceName={} deviceId is null", deviceName);

            // A null type takes the else branch, like a charging device type, so it only needs a
            // numeric name.
            if(null != deviceConfig.getType() && (!DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceConfig.getType()))) {
                // other device
                Assert.notEmpty(deviceConfig.getProtocol(), "deviceName={} protocol is null", deviceName);
                Assert.notEmpty(deviceConfig.getProtocolRole(), "deviceName={} protocolRole is null", deviceName);

                //check ip
                if (ProtocolRoleEnum.SERVER.getType().equals(deviceConfig.getProtocolRole())) {
                    // The IP is only checked for the server role, since those are the devices this
                    // side connects to by address.
                    Assert.isTrue(ValidUtil.isValidIP(deviceConfig.getIp()), "deviceName={} ip is invalid", deviceName);
                }

                // check modbus
                String startingAddr = deviceConfig.getStartingAddr();
                Integer quantityOfCoils = deviceConfig.getQuantityOfCoils();
                // Modbus TCP entries need a starting address and a coil count.
                if (ProtocolTypeEnum.MODBUS_TCP.getType().equals(deviceConfig.getProtocol())) {
                    Assert.notEmpty(startingAddr, "deviceName={} startingAddr is null", deviceName);
                    Assert.notNull(quantityOfCoils, "deviceName={} quantityOfCoils is null", deviceName);
                }

                // check statusParse
                String statusParse = deviceConfig.getStatusParse();
                // Every non-HTTP protocol needs statusParse, because the activity and trigger
                // checks below test responses, requests and trigger statuses against it.
                if (!ProtocolTypeEnum.HTTP.getType().equals(deviceConfig.getProtocol())) {
                    Assert.notEmpty(statusParse, "deviceName={} statusParse is null", deviceName);
                }

                // Activities are checked before triggers, and each trigger must point to one of
                // these activities by uid.
                checkDeviceActivityConfig(deviceConfig, deviceConfig.getDeviceActivityList());
                checkDeviceTriggerConfig(deviceConfig, deviceConfig.getDeviceTriggerList());
            } else {
                // check deviceName must be numeric, various calling methods need the number conversion of deviceName
                Assert.isTrue(ValidUtil.isNumeric(deviceName), "deviceName={} the deviceName of chg must be numeric", deviceName);
            }
        }
    }

    /**
     * A null trigger list passes. Each trigger must name an activity uid that exists in the
     * device's activity list, and its trigger status must pass ValidUtil.validTriggerStatus
     * against the device's statusParse.
     */
    public void checkDeviceTriggerConfig(DeviceConfig deviceConfig, List<DeviceTrigger> deviceTriggerList) throws Exception {
        if (ObjectUtil.isNull(deviceTriggerList)) {
            return;
        }
        for (DeviceTrigger deviceTrigger : deviceTriggerList) {
            String deviceName = deviceConfig.getDeviceName();
            String deviceType = deviceConfig.getType();
            // The lookup result is discarded; it only matters that an exception naming the device,
            // its type and the missing uid is thrown when no activity matches.
            deviceConfig.getDeviceActivityList().stream().filter(deviceActivity -> deviceActivity.getUid().equals(deviceTrigger.getTriggerActivityUid())).findAny().orElseThrow(() -> new Exception("deviceName=" + deviceName + " deviceType=" + deviceType + " uid=" + deviceTrigger.getTriggerActivityUid() + " deviceActivity is nonexistent"));
            Assert.isTrue(ValidUtil.validTriggerStatus(deviceTrigger.getTriggerStatus(), deviceConfig.getStatusParse()), "deviceName={} deviceType={} triggerId={} status={} is nonexistent", deviceName, deviceType, deviceTrigger.getTriggerId(), deviceTrigger.getStatus());
        }
    }

    /**
     * A null activity list passes. Each activity is checked against the device's statusParse:
     * responses for non-HTTP activities, URL and method for HTTP ones, and requests for the
     * THIRD_TO_TUSK direction.
     */
    public void checkDeviceActivityConfig(DeviceConfig deviceConfig, List<DeviceActivity> deviceActivityList) {
        if (ObjectUtil.isNull(deviceActivityList)) {
            return;
        }
        String deviceName = deviceConfig.getDeviceName();
        String statusParse = deviceConfig.getStatusParse();
        for (DeviceActivity deviceActivity : deviceActivityList) {
            // activity non-http check response
            if (!ProtocolTypeEnum.HTTP.getType().equals(deviceActivity.getProtocol())) {
                // An activity with a null protocol also counts as non-HTTP and gets this response
                // check.
                Assert.isTrue(ValidUtil.validResponse(deviceActivity.getResponse(), statusParse), "deviceName={} activityName={} response is invalid, some keys are not in statusParse", deviceName, deviceActivity.getName());
            }
            // activity http check url
            if (ProtocolTypeEnum.HTTP.getType().equals(deviceActivity.getProtocol())) {
                // HTTP activities need a valid URL and a non-empty method instead of a response
                // check.
                Assert.isTrue(ValidUtil.isValidUrl(deviceActivity.getUrl()), "deviceName={} activityName={} url={} url is invalid", deviceName, deviceActivity.getName(), deviceActivity.getUrl());
                Assert.notEmpty(deviceActivity.getMethod(), "deviceName={} activityName={} method is null", deviceName, deviceActivity.getName());
            }
            // activity check dataFlow request
            if (DataFlowDirectionEnum.THIRD_TO_TUSK.getDirection().equals(deviceActivity.getDataFlow())) {
                // For data flowing in from the third party, the request format must pass
                // validRequest4ThirdToTusk against statusParse.
                Assert.isTrue(ValidUtil.validRequest4ThirdToTusk(deviceActivity.getRequest(), statusParse)
                        , "deviceName={} activityName={} request is invalid, it should be same as status", deviceName, deviceActivity.getName());
            }
        }
    }

    /**
     * 从同步的配置中区分client、server，如果服务端断开需要关闭已开启服务，如modbus、S7、欧姆龙、tusk的tcp、udp等服务端
     */
    private void closeServersAndClients(List<ClientProtocol> rattletrapClientProtocolList, List<ServerProtocol> rattletrapServerProtocolList) {
        //clear RA0012 alarm of host
        tuskServiceAlarmHelper.delete(PlatformAlarmEnum.RA0012.getCode());

        // close tcp server of tusk
        List<Integer> portRemoveList = new ArrayList<>();
        // Listeners are matched to the new server protocols by port only. A port that is still
        // configured keeps its listener even if its format changed. Its device list is cleared
        // here and filled again when initServerProtocol reaches updateServerConfigList for that
        // port.
        for (Map.Entry<Integer, Object> entry : PORT_AND_SERVER_MAP.entrySet()) {
            Object server = entry.getValue();
            if (server instanceof AbstractServer) {
                Integer port = entry.getKey();
                AbstractServer abServer = (AbstractServer) server;
                if (rattletrapServerProtocolList.stream().noneMatch(serverProtocol -> serverProtocol.getPortResource().equals(port))) {
                    abServer.close();
                    portRemoveList.add(port);
                } else {
                    // 更新配置列表
                    abServer.configList.clear();
                }
            }
        }
        // Closed ports are removed after the loop, so they can be started again later in the same
        // init run.
        portRemoveList.forEach(PORT_AND_SERVER_MAP::remove);

        // close tusk plc client
        List<String> tuskPlcHostRemoveList = new ArrayList<>();
        for (Map.Entry<String,TuskPlcNettyTcpClient> entry : TuskPlcCmdHelper.HOST_AND_CLIENT_MAP.entrySet()) {
            if (!rattletrapClientProtocolList.stream().anyMatch(clientProtocol -> (clientProtocol.getIp() + ":" + clientProtocol.getPort()).equals(entry.getKey()))) {
                try {
                    TuskPlcNettyTcpClient tuskPlcNettyTcpClient = entry.getValue();
                    tuskPlcNettyTcpClient.shutdown();
                    // Drops the channel that PromiseHelper keeps under the same ip:port key.
                    PromiseHelper.removeChannel(entry.getKey());
                } catch (Exception e) {
                    String msg = "关闭tusk客户端异常, host="+entry.getKey()+", exception=["+e.getMessage()+"]";
                    tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0012.getCode());
                    LoggerUtil.logError("closeServers", e);
                }
                // The host is removed from the map even if shutdown threw, so the next init can
                // open a fresh connection to it.
                tuskPlcHostRemoveList.add(entry.getKey());
            }
        }
        tuskPlcHostRemoveList.forEach(TuskPlcCmdHelper.HOST_AND_CLIENT_MAP::remove);

        // close OmRon client
        List<String> omRonHostRemoveList = new ArrayList<>();
        // Omron clients are pruned the same way as the PLC clients above, using the ip:port keys.
        for (Map.Entry<String, OmRonNettyTcpClient> entry : OmRonCmdHelper.CLIENT_MAP.entrySet()) {
            if (!rattletrapClientProtocolList.stream().anyMatch(clientProtocol -> (clientProtocol.getIp() + ":" + clientProtocol.getPort()).equals(entry.getKey()))) {
                try {
                    OmRonNettyTcpClient tcpClient = entry.getValue();
                    OmRonClient client = tcpClient.getOmRonClient();
                    // Shutdown takes the name, IP and port stored on the Omron client object, not
                    // the map key.
                    tcpClient.shutdown(client.getDeviceName(), client.getIp(), client.getPort());
                    PromiseHelper.removeChannel(entry.getKey());
                } catch (Exception e) {
                    String msg = "关闭欧姆龙客户端异常, host="+entry.getKey()+", exception=["+e.getMessage()+"]";
                    tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0012.getCode());
                    LoggerUtil.logError("closeServers", e);
                }
                omRonHostRemoveList.add(entry.getKey());
            }
        }
        omRonHostRemoveList.forEach(OmRonCmdHelper.CLIENT_MAP::remove);

        // close siemens S7 client
        List<String> s7HostRemoveList = new ArrayList<>();

        // The S7 name-to-host map is emptied completely on each run, while the host-to-PLC map
        // below is only pruned.
        S7ClientHelper.DEVICE_NAME_AND_HOST_MAP.clear();
        for (Map.Entry<String, S7PLC> entry : S7ClientHelper.HOST_AND_S7_PLC_MAP.entrySet()) {
            if (!rattletrapClientProtocolList.stream().anyMatch(clientProtocol -> (clientProtocol.getIp() + ":" + clientProtocol.getPort()).equals(entry.getKey()))) {
                try {
                    S7PLC s7PLC = entry.getValue();
                    // Only the S7 connection is closed here; no PromiseHelper channel is removed
                    // for S7 hosts.
                    s7PLC.close();
                } catch (Exception e) {
                    String msg = "关闭西门子客户端异常, host="+entry.getKey()+", exception=["+e.getMessage()+"]";
                    tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0012.getCode());
                    LoggerUtil.logError("closeServers", e);
                }
                s7HostRemoveList.add(entry.getKey());
            }
        }
        // Removed after the loop, as with the other registries.
        s7HostRemoveList.forEach(S7ClientHelper.HOST_AND_S7_PLC_MAP::remove);

    }

    /**
     * Builds every grouping and cache from the new list before changing anything that is running.
     * Then it closes stale listeners and clients, starts or refreshes the ones that are still
     * needed, and replaces the caches. Exceptions from starting a listener propagate, and the
     * cache replacement below does not run.
     */
    public void init(List<DeviceConfig> deviceConfigList) throws Exception {
        List<ServerProtocol> rattletrapServerProtocolList = new ArrayList<>();
        List<ClientProtocol> rattletrapClientProtocolList = new ArrayList<>();
        // Devices grouped by type, then by name.
        Map<String/* deviceType */ , Map<String/* deviceName */ , DeviceConfig>> deviceTypeAndDeviceConfigMap = new HashMap<>();
        // Triggers keyed by "type:name", then by triggerId.
        Map<String/* deviceType:deviceName */, Map<String/* triggerId */, DeviceTrigger>> deviceTypeAndDeviceTriggerConfigMap = new HashMap<>();
        // Map-bound devices under "data" or "area", then keyed by that code.
        Map<String/* mapCodeType */, Map<String/* mapCode */, MapDeviceConfig>> mapDeviceConfigMap = new HashMap<>();

        // init map device config by object config
        for (DeviceConfig deviceConfig : deviceConfigList) {
            // device map config
            MapDeviceConfig mapDeviceConfig = new MapDeviceConfig(deviceConfig);
            // dataCode wins over areaCode. A device with both is filed only under "data", and a
            // device with neither gets no map entry.
            if (StringUtil.isNotEmpty(deviceConfig.getDataCode())) {
                Map<String, MapDeviceConfig> map = mapDeviceConfigMap.get("data");
                // isEmpty also treats a missing (null) inner map as empty, so the first device for
                // a key creates the map. The map is then put back under its key.
                if (CollectionUtil.isEmpty(map)) {
                    map = new HashMap<>();
                }
                mapDeviceConfig.setCode(deviceConfig.getDataCode());
                map.put(deviceConfig.getDataCode(), mapDeviceConfig);
                mapDeviceConfigMap.put("data", map);
            } else if (StringUtil.isNotEmpty(deviceConfig.getAreaCode())) {
                Map<String, MapDeviceConfig> map = mapDeviceConfigMap.get("area");
                if (CollectionUtil.isEmpty(map)) {
                    map = new HashMap<>();
                }
                // The area type is copied only when MapAreaHelper knows the area code; otherwise
                // it stays unset.
                MapAreaDto mapAreaDto = MapAreaHelper.getOne(deviceConfig.getAreaCode());
                if (null != mapAreaDto) {
                    mapDeviceConfig.setAreaType(mapAreaDto.getAreaType());
                }
                mapDeviceConfig.setCode(deviceConfig.getAreaCode());
                map.put(deviceConfig.getAreaCode(), mapDeviceConfig);
                mapDeviceConfigMap.put("area", map);
            }

            // device config
            Map<String, DeviceConfig> deviceNameAndDeviceConfigMap = deviceTypeAndDeviceConfigMap.get(deviceConfig.getType());
            if (CollectionUtil.isEmpty(deviceNameAndDeviceConfigMap)) {
                deviceNameAndDeviceConfigMap = new HashMap<>();
            }
            // A later device with the same type and name replaces the earlier one in this map.
            deviceNameAndDeviceConfigMap.put(deviceConfig.getDeviceName(), deviceConfig);
            deviceTypeAndDeviceConfigMap.put(deviceConfig.getType(), deviceNameAndDeviceConfigMap);

            // device activity config
            for (DeviceActivity deviceActivity : deviceConfig.getDeviceActivityList()) {
                // Each activity is stamped with its device's name, type and id so it can be used
                // without its DeviceConfig.
                deviceActivity.setDeviceName(deviceConfig.getDeviceName());
                deviceActivity.setDeviceType(deviceConfig.getType());
                deviceActivity.setDeviceId(deviceConfig.getDeviceId());
            }

            // device trigger config
            List<DeviceTrigger> deviceTriggerList = deviceConfig.getDeviceTriggerList();
            if (ObjectUtil.isNotNull(deviceTriggerList)) {
                for (DeviceTrigger deviceTrigger : deviceTriggerList) {
                    // For example, type typeA and name dev1 give the key typeA:dev1. A repeated
                    // triggerId under the same key keeps the last trigger.
                    Map<String, DeviceTrigger> idAndDeviceTriggerMap = deviceTypeAndDeviceTriggerConfigMap.get(deviceConfig.getType() + ":" + deviceConfig.getDeviceName());
                    if (CollectionUtil.isEmpty(idAndDeviceTriggerMap)) {
                        idAndDeviceTriggerMap = new HashMap<>();
                    }
                    deviceTrigger.setDeviceName(deviceConfig.getDeviceName());
                    deviceTrigger.setDeviceType(deviceConfig.getType());
                    deviceTrigger.setDeviceId(deviceConfig.getDeviceId());

                    idAndDeviceTriggerMap.put(deviceTrigger.getTriggerId(), deviceTrigger);
                    deviceTypeAndDeviceTriggerConfigMap.put(deviceConfig.getType() + ":" + deviceConfig.getDeviceName(), idAndDeviceTriggerMap);
                }
            }

            // build protocol
            if (null != deviceConfig.getType() && (!DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceConfig.getType()))) {
                String protocolRole = deviceConfig.getProtocolRole();
                // tusk open server, device close server
                if (ProtocolRoleEnum.SERVER.getType().equals(protocolRole)) {
                    // An HTTP device in the server role opens nothing; it only gets a default
                    // status record when it has none yet. A server-role device with any protocol
                    // other than HTTP, Modbus TCP, FINS TCP or S7 is not added to either list.
                    if (ProtocolTypeEnum.HTTP.getType().equals(deviceConfig.getProtocol())) {
                        // create default device status
                        createDefaultDeviceStatus(deviceConfig);
                    } else if (List.of(ProtocolTypeEnum.MODBUS_TCP.getType(),
                            ProtocolTypeEnum.FINS_TCP.getType(),
                            ProtocolTypeEnum.SIEMENS_S7.getType()).contains(deviceConfig.getProtocol())) {
                        // ClientProtocol equality decides grouping: devices whose protocols
                        // compare equal share one connection, and each device is appended to that
                        // connection's config list.
                        ClientProtocol clientProtocol = new ClientProtocol(deviceConfig);
                        // if not contain
                        if (!rattletrapClientProtocolList.contains(clientProtocol)) {
                            clientProtocol.getConfigList().add(deviceConfig);
                            rattletrapClientProtocolList.add(clientProtocol);
                        } else {
                            rattletrapClientProtocolList.get(rattletrapClientProtocolList.indexOf(clientProtocol)).getConfigList().add(deviceConfig);
                        }
                    }
                    // tusk open client, device open server
                } else if (ProtocolRoleEnum.CLIENT.getType().equals(protocolRole)) {
                    // Devices whose ServerProtocol values compare equal share one listener, and
                    // their configs are collected on the first instance added.
                    ServerProtocol serverProtocol = new ServerProtocol(deviceConfig);
                    // if not contain
                    if (!rattletrapServerProtocolList.contains(serverProtocol)) {
                        serverProtocol.getConfigList().add(deviceConfig);
                        rattletrapServerProtocolList.add(serverProtocol);
                    } else {
                        rattletrapServerProtocolList.get(rattletrapServerProtocolList.indexOf(serverProtocol)).getConfigList().add(deviceConfig);
                    }
                    // unknown protocol
                } else {
                    // A role that is neither server nor client raises alarm RA0004, and the device
                    // is only cached.
                    String msg = "deviceName=" + deviceConfig.getDeviceName() + " unknown protocol_role:" + protocolRole;
                    tuskServiceAlarmHelper.putOtherTuskServiceAlarm(msg, PlatformAlarmEnum.RA0004.getCode());
                    log.error("[INIT_PROTOCOL]: unknown protocol_role=" + deviceConfig.getProtocolRole());
                }
            }
        }

        // 从同步的配置中区分client、server，如果servers断开需要关闭已开启服务，如modbus、S7、欧姆龙、tusk的tcp、udp等
        closeServersAndClients(rattletrapClientProtocolList, rattletrapServerProtocolList);

        // init protocol server
        initServerProtocol(rattletrapServerProtocolList);
        // init protocol client
        initClientProtocol(rattletrapClientProtocolList);

        // update device config
        DeviceConfigHelper.deleteAll();
        DeviceConfigHelper.updateAll(deviceTypeAndDeviceConfigMap);

        // update device trigger config
        DeviceTriggerConfigHelper.deleteAll();
        DeviceTriggerConfigHelper.updateAll(deviceTypeAndDeviceTriggerConfigMap);

        // update all map device config
        MapDeviceConfigHelper.deleteAll();
        MapDeviceConfigHelper.updateAll(mapDeviceConfigMap);
    }

    /**
     * Sends TCP protocols to initTcpServerProtocol and UDP, IO and Modbus RTU protocols to
     * initUdpServerProtocol, with an init entry for each port. Any other protocol raises alarm
     * RA0005. A start failure throws out of the loop, so later protocols in the list are not
     * started.
     */
    public void initServerProtocol(List<ServerProtocol> serverProtocolList) throws Exception {
        for (ServerProtocol serverProtocol : serverProtocolList) {
            String protocol = serverProtocol.getProtocol();
            // tcp
            if (ProtocolTypeEnum.TCP.getType().equals(protocol)) {
                rattletrapInitHelper.addInitResInfo(PREFIX_TCP_SERVER + serverProtocol.getPortResource());
                initTcpServerProtocol(serverProtocol);
            } else if (List.of(ProtocolTypeEnum.UDP.getType(), ProtocolTypeEnum.IO.getType(), ProtocolTypeEnum.MODBUS_RTU.getType()).contains(protocol)) {
                // udp, io, modbus rtu
                rattletrapInitHelper.addInitResInfo(PREFIX_UDP_SERVER + serverProtocol.getPortResource());
                // UDP, IO and Modbus RTU all use the same JSON UDP server.
                initUdpServerProtocol(serverProtocol);
            } else {

                // The alarm shows the first device grouped on this protocol, if there is one, to
                // help find the bad entry.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("未知的服务端协议:").append(protocol);
                if (CollectionUtil.isNotEmpty(serverProtocol.getConfigList())) {
                    DeviceConfig deviceConfig = serverProtocol.getConfigList().get(0);
                    stringBuilder.append(", deviceName=").append(deviceConfig.getDeviceName()).append(", port=").append(deviceConfig.getPortResource());
                }
                stringBuilder.append("; 处理意见: \"请更换其他服务端，如TCP、UDP\"");
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm(stringBuilder.toString(), PlatformAlarmEnum.RA0005.getCode());
                log.error("[INIT_SERVER_PROTOCOL]: unknown protocol=" + serverProtocol.getProtocol());
            }
        }
    }

    /**
     * UDP初始化服务端
     * @param serverProtocol
     * @throws Exception
     */
    private void initUdpServerProtocol(ServerProtocol serverProtocol) throws Exception {
        // If a listener already exists on the port, only its device list is updated. It is not
        // restarted, even if it is a different kind of server.
        Object server = PORT_AND_SERVER_MAP.get(serverProtocol.getPortResource());
        if (ObjectUtil.isNotNull(server)) {
            // 更新服务端配置的设备信息
            updateServerConfigList(serverProtocol, server);
        } else {
            // 初始化Json解析服务端
            JsonUdpServer jsonUdpServer = new JsonUdpServer();
            jsonUdpServer.setConfigList(serverProtocol.getConfigList());
            jsonUdpServer.setIp(HOST);
            jsonUdpServer.setPort(serverProtocol.getPortResource());
            // Marked as daemon before start.
            jsonUdpServer.setDaemon(true);
            jsonUdpServer.start();

            // The listener is registered only after start returns. If start throws, the port stays
            // free in the map and the exception goes to the caller.
            PORT_AND_SERVER_MAP.put(serverProtocol.getPortResource(), jsonUdpServer);
        }
    }

    private void initTcpServerProtocol(ServerProtocol serverProtocol) throws Exception {
        // The message format picks the frame decoder. frameTag is cast by format: Integer for
        // fixed length and fixed-length string, String for the delimiter, Byte for the
        // length-field size. A value of another type throws ClassCastException.
        String format = serverProtocol.getMsgFormat();
        Object server = PORT_AND_SERVER_MAP.get(serverProtocol.getPortResource());
        // An existing listener is checked before the format, so an existing port keeps its current
        // decoder and only gets the new device list.
        if (ObjectUtil.isNotNull(server)) {
            // 更新服务端配置的设备信息
            updateServerConfigList(serverProtocol, server);
        } else if (MsgFormatEnum.FIXED_LENGTH.getFormat().equals(format)) {
            // 初始化TCP定长服务端
            FixedLengthServer fixedLengthTcpServer = new FixedLengthServer();
            fixedLengthTcpServer.setConfigList(serverProtocol.getConfigList());
            fixedLengthTcpServer.setIp(HOST);
            fixedLengthTcpServer.setPort(serverProtocol.getPortResource());
            // The frame size comes from frameTag, which must be an Integer for this format.
            fixedLengthTcpServer.setFixedLength((Integer) serverProtocol.getFrameTag());
            fixedLengthTcpServer.setDaemon(true);
            fixedLengthTcpServer.start();

            PORT_AND_SERVER_MAP.put(serverProtocol.getPortResource(), fixedLengthTcpServer);
        } else if (MsgFormatEnum.DELIMITER.getFormat().equals(format)) {
            // 初始化TCP分隔符服务端
            DelimiterServer delimiterTcpServer = new DelimiterServer();
            delimiterTcpServer.setConfigList(serverProtocol.getConfigList());
            delimiterTcpServer.setIp(HOST);
            delimiterTcpServer.setPort(serverProtocol.getPortResource());
            delimiterTcpServer.setMaxFrameLength(serverProtocol.getMaxFrameLength());
            // The delimiter text comes from frameTag; maxFrameLength limits the frame size.
            delimiterTcpServer.setDelimiter((String) serverProtocol.getFrameTag());
            delimiterTcpServer.setDaemon(true);
            delimiterTcpServer.start();

            PORT_AND_SERVER_MAP.put(serverProtocol.getPortResource(), delimiterTcpServer);
        } else if (MsgFormatEnum.LENGTH_FILED.getFormat().equals(format)) {
            // 初始化TCP长度字段服务端
            LengthFieldAbstractServer lengthFieldTcpServer = new LengthFieldAbstractServer();
            lengthFieldTcpServer.setConfigList(serverProtocol.getConfigList());
            lengthFieldTcpServer.setIp(HOST);
            lengthFieldTcpServer.setPort(serverProtocol.getPortResource());
            lengthFieldTcpServer.setMaxFrameLength(serverProtocol.getMaxFrameLength());
            // For this format, frameTag gives the width of the length field as a Byte.
            lengthFieldTcpServer.setLengthFieldLength((Byte) serverProtocol.getFrameTag());
            lengthFieldTcpServer.setDaemon(true);
            lengthFieldTcpServer.start();

            PORT_AND_SERVER_MAP.put(serverProtocol.getPortResource(), lengthFieldTcpServer);
        } else if (MsgFormatEnum.JSON.getFormat().equals(format)) {
            // 初始化Json解析服务端
            JsonServer jsonTcpServer = new JsonServer();
            jsonTcpServer.setConfigList(serverProtocol.getConfigList());
            jsonTcpServer.setIp(HOST);
            jsonTcpServer.setPort(serverProtocol.getPortResource());
            jsonTcpServer.setDaemon(true);
            jsonTcpServer.start();

            PORT_AND_SERVER_MAP.put(serverProtocol.getPortResource(), jsonTcpServer);
        } else if (MsgFormatEnum.FIXED_LENGTH_STRING.getFormat().equals(format)) {
            // 初始化TCP定长字符串服务端
            FixedLengthStringServer fixedLengthStringServer = new FixedLengthStringServer();
            fixedLengthStringServer.setConfigList(serverProtocol.getConfigList());
            fixedLengthStringServer.setIp(HOST);
            fixedLengthStringServer.setPort(serverProtocol.getPortResource());
            fixedLengthStringServer.setFixedLength((Integer) serverProtocol.getFrameTag());
            fixedLengthStringServer.setDaemon(true);
            fixedLengthStringServer.start();
            PORT_AND_SERVER_MAP.put(serverProtocol.getPortResource(), fixedLengthStringServer);
        } else {
            // An unknown format raises alarm RA0006 and nothing is registered, so the port stays
            // free.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("未知的数据报文类型:").append(format);
            if (CollectionUtil.isNotEmpty(serverProtocol.getConfigList())) {
                DeviceConfig deviceConfig = serverProtocol.getConfigList().get(0);
                stringBuilder.append(", deviceName=").append(deviceConfig.getDeviceName()).append(", port=").append(deviceConfig.getPortResource());
            }
            stringBuilder.append("; 处理意见: \"请更换其他数据报文\"");
            tuskServiceAlarmHelper.putOtherTuskServiceAlarm(stringBuilder.toString(), PlatformAlarmEnum.RA0006.getCode());
            log.error("[INIT_TCP_SERVER_PROTOCOL]: unknown msgFormat=" + serverProtocol.getMsgFormat());
        }
    }

    /**
     * 更新服务端配置的设备信息
     *
     * @param serverProtocol 服务端协议
     * @param server         服务端
     */
    private void updateServerConfigList(ServerProtocol serverProtocol, Object server) {
        // The list is changed in place, so the running server sees the new devices through the
        // same list object. Values that are not an AbstractServer are left unchanged.
        if (server instanceof AbstractServer) {
            AbstractServer abServer = (AbstractServer) server;
            abServer.configList.clear();
            abServer.configList.addAll(serverProtocol.getConfigList());
        }
    }


    /**
     * Each client has its own try block, so a failed connection raises alarm RA0009 and the loop
     * goes on to the next client. Hosts that are already connected, meaning they survived pruning,
     * are skipped without an init entry.
     */
    private void initClientProtocol(List<ClientProtocol> clientProtocolList) {
        for (ClientProtocol clientProtocol : clientProtocolList) {
            try {
                if (ProtocolTypeEnum.FINS_TCP.getType().equals(clientProtocol.getProtocol())) {
                    String host = clientProtocol.getIp() + ":" + clientProtocol.getPort();
                    if (OmRonCmdHelper.CLIENT_MAP.containsKey(host))
                        continue;
                    //todo 暂时直接取 configList(0)
                    DeviceConfig deviceConfig = clientProtocol.getConfigList().get(0);
                    OmRonCmd omRonCmd = new OmRonCmd();
                    omRonCmd.setIp(clientProtocol.getIp());
                    omRonCmd.setPort(clientProtocol.getPort());
                    omRonCmd.setClientNode(deviceConfig.getDeviceId());
                    // The Omron command is named by its ip:port string, not by a device name.
                    omRonCmd.setDeviceName(host);
                    rattletrapInitHelper.addInitResInfo(PREFIX_FINS_TCP_CLIENT + clientProtocol.getIp() + "_" + clientProtocol.getPort());
                    // The whole device list is passed on, so every device on the host is served by
                    // this one connection.
                    omRonCmdHelper.connect(clientProtocol.getIp(), clientProtocol.getPort(), omRonCmd, clientProtocol.getConfigList());

                } else if (ProtocolTypeEnum.MODBUS_TCP.getType().equals(clientProtocol.getProtocol())) {
                    String host = clientProtocol.getIp() + ":" + clientProtocol.getPort();
                    if (TuskPlcCmdHelper.HOST_AND_CLIENT_MAP.containsKey(host))
                        continue;
                    rattletrapInitHelper.addInitResInfo(PREFIX_MODBUS_CLIENT + clientProtocol.getIp() + "_" + clientProtocol.getPort());
                    TuskPlcCmd tuskPlcCmd = new TuskPlcCmd();
                    tuskPlcCmd.setIp(clientProtocol.getIp());
                    tuskPlcCmd.setPort(clientProtocol.getPort());
                    // The PLC command settings come from the config registered for the Modbus TCP
                    // protocol name, not from the device entry.
                    tuskPlcCmd.setDeviceConfig(TuskPlcConfigHelper.getConfigByProtocolName(ProtocolTypeEnum.MODBUS_TCP.getType()));
                    // The first device's deviceId becomes the command's device name.
                    tuskPlcCmd.setDeviceName(clientProtocol.getConfigList().get(0).getDeviceId());

                    tuskPlcCmdHelper.connect(host, tuskPlcCmd, clientProtocol.getConfigList());

                } else if (ProtocolTypeEnum.SIEMENS_S7.getType().equals(clientProtocol.getProtocol())) {
                    String host = clientProtocol.getIp() + ":" + clientProtocol.getPort();
                    if (S7ClientHelper.HOST_AND_S7_PLC_MAP.containsKey(host))
                        continue;
                    rattletrapInitHelper.addInitResInfo(PREFIX_SIEMENS_S7_CLIENT + clientProtocol.getIp() + "_" + clientProtocol.getPort());
                    // The S7 helper gets the full device list together with the host's IP and
                    // port.
                    s7ClientHelper.connect(clientProtocol.getConfigList(), clientProtocol.getIp(), clientProtocol.getPort());
                } else {
                    // A protocol that matches none of the three client types raises alarm RA0005
                    // and opens no connection.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("未知的客户端协议:").append(clientProtocol.getProtocol());
                    if (CollectionUtil.isNotEmpty(clientProtocol.getConfigList())) {
                        DeviceConfig deviceConfig = clientProtocol.getConfigList().get(0);
                        stringBuilder.append(", deviceName=").append(deviceConfig.getDeviceName());
                    }
                    stringBuilder.append(", ip=").append(clientProtocol.getIp()).append(", port=").append(clientProtocol.getPort()).append("; 处理意见: \"请使用其他客户端，如西门子、欧姆龙、modbus Tcp\"");
                    tuskServiceAlarmHelper.putOtherTuskServiceAlarm(stringBuilder.toString(), PlatformAlarmEnum.RA0005.getCode());
                    log.error("[INIT_CLIENT_PROTOCOL]: unknown protocol=" + clientProtocol.getProtocol());
                }
            } catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder();
                // The alarm includes the protocol, the first device's name if there is one, and
                // the IP and port, to help trace the failing entry.
                stringBuilder.append("初始化客户端异常，客户端为:").append(clientProtocol.getProtocol());
                if (CollectionUtil.isNotEmpty(clientProtocol.getConfigList())) {
                    DeviceConfig deviceConfig = clientProtocol.getConfigList().get(0);
                    stringBuilder.append(", deviceName=").append(deviceConfig.getDeviceName());
                }
                stringBuilder.append(", ip=").append(clientProtocol.getIp()).append(", port=").append(clientProtocol.getPort()).append("; 处理意见: \"请检查客户端类型、以及ip和端口是否正确填入\"");
                tuskServiceAlarmHelper.putOtherTuskServiceAlarm(stringBuilder.toString(), PlatformAlarmEnum.RA0009.getCode());
                LoggerUtil.logError("initClientProtocol", e);
            }
        }
    }

    /**
     * Seeds a status record for an HTTP device only when none exists yet. A repeated INIT
     * therefore never overwrites a status the device has already reported.
     */
    private void createDefaultDeviceStatus(DeviceConfig deviceConfig) {
        //判断是否初始化过状态，如果有直接不修改，如果没有则创建一条status数据
        boolean result = DeviceStatusReqListener.hasStatus(deviceConfig.getDeviceName(), deviceConfig.getType());
        if (!result) {
            JSONObject deviceStatus = new JSONObject();
            deviceStatus.put("deviceName", deviceConfig.getDeviceName());
            deviceStatus.put("deviceType", deviceConfig.getType());
            deviceStatus.put("mapId", deviceConfig.getMapId());
            deviceStatus.put("protocol", "http");
            // A new HTTP device starts with offline set to false and protocol "http".
            deviceStatus.put("offline", false);
            DeviceStatusReqListener.update(deviceConfig.getType(), deviceConfig.getDeviceName(), deviceStatus);
        }
    }

}
