/*
 * Polls every configured device connection, reads its status over the protocol named by the
 * connection's first config (FINS TCP, Siemens S7, Modbus TCP or Modbus RTU), hands the values to
 * the status listeners, and clears or raises the RD0011 alarm for that connection. It also runs
 * two offline-judgement LiteFlow chains, converts AGV and charger statuses into the merlin format,
 * and writes them, with command statuses, into per-service hashes through PaladinLettuceClient. In
 * the other direction it pulls statuses back from those hashes to fill entries missing locally,
 * and marks them offline when they are stale. Local status state lives in static maps of
 * DeviceStatusReqListener, which run, the push and the sync all read or fill.
 */
package com.melrerel.rattletrap.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.lang.Assert;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.device.enums.MerlinDeviceStatusEnum;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.common.task.enums.TaskStatusLegoEnum;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.config.ClientProtocolForReading;
import com.melrerel.rattletrap.config.DefaultDeviceCmdConfig;
import com.melrerel.rattletrap.config.DefaultDeviceStatusConfig;
import com.melrerel.rattletrap.config.DeviceConfigHelper;
import com.melrerel.rattletrap.config.enums.AgvStatusEnum;
import com.melrerel.rattletrap.config.enums.ChgErrStatusEnum;
import com.melrerel.rattletrap.config.enums.ChgModeEnum;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdHelper;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcCmdTypeEnum;
import com.melrerel.rattletrap.device.plc.protocol.TuskPlcNettyTcpClient;
import com.melrerel.rattletrap.lothar.DeviceGroupHelper;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.melrerel.rattletrap.protocol.controlbox.DeviceHelper;
import com.melrerel.rattletrap.protocol.modbus.rtu.ModbusRtuHelper;
import com.melrerel.rattletrap.protocol.omron.OmRonCmdHelper;
import com.melrerel.rattletrap.protocol.omron.OmRonNettyTcpClient;
import com.melrerel.rattletrap.protocol.omron.controller.OmRonCmd;
import com.melrerel.rattletrap.protocol.s7.S7ClientHelper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DeviceStatusRunner
 */
@Component
public class DeviceStatusRunner {
    /**
     * Slf4j - Logger
     */
    private static final Logger log = LoggerFactory.getLogger(DeviceStatusRunner.class);

    /**
     * LISTENER-DEVICE_ALARM
     */
    @Autowired
    private DeviceAlarmReqListener deviceAlarmReqListener;

    /**
     * TUSK_HELPER-OR_RON_CMD_HELPER
     */
    @Autowired
    private OmRonCmdHelper omRonCmdHelper;

    /**
     * TUSK_HELPER-S7_CLIENT_HELPER
     */
    @Autowired
    private S7ClientHelper s7ClientHelper;

    /**
     * TUSK_HELPER-TUSK_PLC_CMD_HELPER
     */
    @Autowired
    private TuskPlcCmdHelper tuskPlcCmdHelper;

    /**
     * TUSK_HELPER-MODBUS_RTU_HELPER
     */
    @Autowired
    private ModbusRtuHelper modbusRtuHelper;
    /**
     * LISTENER-DEVICE_STATUS_REQ
     */
    @Autowired
    private DeviceStatusReqListener deviceStatusReqListener;

    /**
     * 获取设备状态信息
     */
    public void run() {
        // 待读取设备状态信息连接集合
        List<ClientProtocolForReading> clientProtocolList = DeviceConfigHelper.getClientProtocol4ReadingList();

        // Each connection is handled inside its own try, so a failed read raises an alarm for that
        // connection and the loop goes on to the next one.
        for (ClientProtocolForReading clientProtocol : clientProtocolList) {
            // The "ip:port" key is the lock key for Modbus TCP reads, and it is the device name
            // used to build and look up the Omron client.
            String host = clientProtocol.getIp() + ":" + clientProtocol.getPort();
            // The first config decides the protocol, start address and count for the whole
            // connection; the other configs on it reuse what was read. This call is outside the
            // try, so an empty config list is not turned into an alarm.
            DeviceConfig deviceConfig = clientProtocol.getConfigList().get(0);

            // If no exception is thrown, RD0011 is removed, even when the protocol matches no
            // branch. Any exception creates the alarm with the exception message and stores it
            // with updateDeviceAlarm.
            try {
                // FINS_TCP
                if (ProtocolTypeEnum.FINS_TCP.getType().equals(deviceConfig.getProtocol())) {
                    // READ
                    readOmRonStatus(clientProtocol, host, deviceConfig);

                }
                // SIEMENS_S7
                else if (ProtocolTypeEnum.SIEMENS_S7.getType().equals(deviceConfig.getProtocol())) {
                    // READ
                    readSiemensS7Status(clientProtocol, deviceConfig);

                }
                // MODBUS_TCP
                else if (ProtocolTypeEnum.MODBUS_TCP.getType().equals(deviceConfig.getProtocol())) {
                    // READ
                    readModbusTcpStatus(clientProtocol, host, deviceConfig);

                }
                // MODBUS_RTU
                else if (ProtocolTypeEnum.MODBUS_RTU.getType().equals(deviceConfig.getProtocol())) {
                    // READ
                    readModbusRtuStatus(clientProtocol, deviceConfig);
                }

                // REMOVE-DEVICE_ALARM
                deviceAlarmReqListener.removeDeviceAlarm(
                        "rattletrap",
                        deviceConfig.getDeviceName(),
                        deviceConfig.getType(),
                        PlatformAlarmEnum.RD0011.getCode()
                );
            } catch (Exception e) {
                // CREATE-DEVICE_ALARM
                JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(
                        deviceConfig.getDeviceName(),
                        deviceConfig.getType(),
                        PlatformAlarmEnum.RD0011.getCode(),
                        null,
                        null,
                        e.getMessage()
                );

                // UPDATE-DEVICE_ALARM
                deviceAlarmReqListener.updateDeviceAlarm(
                        "rattletrap",
                        deviceConfig.getDeviceName(),
                        deviceConfig.getType(),
                        deviceAlarm
                );

                // The exception is logged only after the alarm has been written, so a logging
                // problem cannot keep the alarm from being stored.
                LoggerUtil.logError("deviceStatusRunner", e);
            }
        }
    }

    /**
     * MODBUS_RTU
     *
     * @param clientProtocol CLIENT_PROTOCOL
     * @param deviceConfig   DEVICE_CONFIG
     * @throws Exception EXP
     */
    private void readModbusRtuStatus(ClientProtocolForReading clientProtocol,
                                     DeviceConfig deviceConfig) throws Exception {
        // UPDATE-DEVICE_TYPE
        DeviceHelper.updateDeviceType(deviceConfig.getDeviceId(), "modbusRtu");

        // 起始地址
        int startingAddress = JsonParseUtil.valueToInt(deviceConfig.getStartingAddr());

        // PARSE-STATUS_PARSE
        JSONObject parseConfig = JSON.parseObject(deviceConfig.getStatusParse());

        // 当保持寄存器读取时
        if (parseConfig.containsValue("registers")) {
            // PlcCMD
            TuskPlcCmd tuskPlcCmd = new TuskPlcCmd();
            // This block is reached when any top-level value of statusParse equals "registers"
            // (containsValue checks values, not keys). It reads one contiguous block from the
            // start address, with the device id used as the device name.
            tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.READ.getType());
            tuskPlcCmd.setAddress(String.valueOf(startingAddress));
            tuskPlcCmd.setDeviceName(deviceConfig.getDeviceId());
            tuskPlcCmd.setQuantityOfCoils(deviceConfig.getQuantityOfCoils());

            // LOCK-DEVICE_NAME_DO_CMD
            DeviceStatusReqListener.waitDeviceNameDoCmd(deviceConfig.getDeviceName());

            // READ
            Map<String, String> res = modbusRtuHelper.readSync(deviceConfig.getDeviceId(), tuskPlcCmd);

            // VALUE
            int[] value = tuskPlcCmdHelper.getValue(res.get("value"));

            // UPDATE-DEVICE_STATUS
            for (DeviceConfig config : clientProtocol.getConfigList()) {
                // The same raw value array goes to every config on the connection, and
                // doDeviceStatus works out each config's own status from it.
                deviceStatusReqListener.doDeviceStatus(config, value);
            }

            // Returning here skips the per-address batch read below.
            return;
        }

        // 地址存储集合
        List<Integer> addressList = new ArrayList<>();

        // STATUS-JSON
        JSONObject statusJson = parseConfig.getJSONObject("status");
        // 结果集JSON
        JSONObject resJson = new JSONObject();

        // * KEY: 地址
        // * VALUE: 读取到的值
        Map<Integer, Integer> addressValueMap = new HashMap<>(2);

        // Each status entry maps a field name to an address string. resJson first stores field to
        // address; the loop at the end swaps each address for the value read from it.
        for (Map.Entry<String, Object> entry : statusJson.entrySet()) {
            // 对应地址
            int address = JsonParseUtil.valueToInt((String) entry.getValue());

            resJson.put(entry.getKey(), address);

            // A repeated address is added again, so it lands twice in its batch and is written to
            // the same map slot twice, with the same value.
            addressList.add(address);
        }

        // 按地址分批
        List<List<Integer>> batches = batchReadRegisters(addressList);

        // Each batch is read as one span from its first to its last sorted address. Example: batch
        // [100, 103, 130] gives start 100 and quantity 31, and address 130 takes value[30].
        for (List<Integer> batch : batches) {
            // 批次读取的开始地址
            Integer startAddress = batch.get(0);
            // 批次读取的地址数
            Integer quantityOfCoils = batch.get(batch.size() - 1) - startAddress + 1;

            // PlcCMD
            TuskPlcCmd tuskPlcCmd = new TuskPlcCmd();
            // The command is built fresh for each batch, so a batch's address and quantity never
            // carry over to the next one.
            tuskPlcCmd.setCmdType(TuskPlcCmdTypeEnum.READ.getType());
            tuskPlcCmd.setAddress(String.valueOf(startAddress));
            tuskPlcCmd.setDeviceName(deviceConfig.getDeviceId());
            tuskPlcCmd.setQuantityOfCoils(quantityOfCoils);

            // LOCK-DEVICE_NAME_DO_CMD
            DeviceStatusReqListener.waitDeviceNameDoCmd(deviceConfig.getDeviceName());

            // READ
            Map<String, String> res = modbusRtuHelper.readSync(deviceConfig.getDeviceId(), tuskPlcCmd);

            // VALUE
            int[] value = tuskPlcCmdHelper.getValue(res.get("value"));

            // INIT-ADDRESS_VALUE_MAP
            for (Integer address : batch) {
                // DIVIDE-VALUE
                addressValueMap.put(address, value[address - startAddress]);
            }
        }

        // Only existing keys are overwritten, so the key set does not change while it is iterated.
        // An address whose value was never read would map to null.
        for (Map.Entry<String, Object> entry : resJson.entrySet()) {
            // 对应地址
            Integer valueAddress = (Integer) entry.getValue();

            // SET-VALUE
            resJson.put(entry.getKey(), addressValueMap.get(valueAddress));
        }

        // UPDATE-DEVICE_STATUS
        for (DeviceConfig config : clientProtocol.getConfigList()) {
            // The JSON round trip gives each config its own copy of the result, so a change made
            // while handling one config does not show up in the others.
            deviceStatusReqListener.updateDeviceStatus(config, JSON.parseObject(JSON.toJSONString(resJson)));
        }
    }

    /**
     * 将排序后的地址分批, 每批地址都在该批首地址起 64 个地址内
     *
     * @param addressList 地址存储集合
     */
    public static List<List<Integer>> batchReadRegisters(List<Integer> addressList) {
        // 对地址列表进行排序
        List<Integer> sortedAddresses = new ArrayList<>(addressList);
        // The copy is sorted, so the caller's list keeps its order.
        Collections.sort(sortedAddresses);
        // 存储分批后的地址组
        List<List<Integer>> resultBatches = new ArrayList<>();
        // 当前批次的地址组
        List<Integer> currentBatch = new ArrayList<>();

        // FOR-ADDRESS
        for (int i = 0; i < sortedAddresses.size(); i++) {
            // 当前地址
            int currentAddress = sortedAddresses.get(i);

            // * 当前批次为空 - 或，
            // * 当前地址在当前批次最小地址 + 额外读取的长度内
            if (currentBatch.isEmpty() || currentAddress < currentBatch.get(0) + 64) {
                // 添加到当前批次
                currentBatch.add(currentAddress);
            }
            // * 当前地址不在当前批次最小地址 + 额外读取的长度内
            // * 即代表当前地址需要找到一个新的批次
            else {
                // 将当前批次地址放入结果批次集合
                resultBatches.add(new ArrayList<>(currentBatch));
                // 清空当前批次集合
                currentBatch.clear();
                // 将当前地址添加到当前批次集合
                currentBatch.add(currentAddress);
            }

            // * 当前为地址遍历的最后一次
            if (i == sortedAddresses.size() - 1) {
                // 将当前批次地址放入结果批次集合
                resultBatches.add(new ArrayList<>(currentBatch));
            }
        }

        // Example: [70, 5, 140, 68] sorts to [5, 68, 70, 140]. 68 < 5+64=69 joins the first batch;
        // 70 is not < 69, so it starts a new batch; 140 is not < 134, so it starts another.
        // Result: [[5, 68], [70], [140]]. Empty input gives an empty list, because the last batch
        // is added only inside the loop.
        return resultBatches;
    }

    /**
     * MODBUS_TCP
     *
     * @param clientProtocol CLIENT_PROTOCOL
     * @param host           HOST
     * @param deviceConfig   DEVICE_CONFIG
     * @throws Exception EXP
     */
    private void readModbusTcpStatus(ClientProtocolForReading clientProtocol,
                                     String host,
                                     DeviceConfig deviceConfig) throws Exception {
        // CHECKED
        Assert.isFalse(
                Integer.parseInt(deviceConfig.getDeviceId()) > 255,
                "[MODBUS]: deviceName={} 编号{}大于255",
                deviceConfig.getDeviceName(), deviceConfig.getDeviceId()
        );

        // 起始地址
        int startingAddress = JsonParseUtil.valueToInt(deviceConfig.getStartingAddr());

        // PlcCMD
        TuskPlcCmd tuskPlcCmd = tuskPlcCmdHelper.getTuskPlcCmd(deviceConfig);
        // The base command comes from getTuskPlcCmd. Address and quantity are then set from the
        // config, and the device id has already been checked as numeric and not above 255.
        tuskPlcCmd.setAddress(String.valueOf(startingAddress));
        tuskPlcCmd.setQuantityOfCoils(deviceConfig.getQuantityOfCoils());

        // LOCK-DEVICE_NAME_DO_CMD
        DeviceStatusReqListener.waitDeviceNameDoCmd(host);

        // READ
        Map<String, String> map = tuskPlcCmdHelper.readSync(deviceConfig.getIp() + ":" + deviceConfig.getPort(), tuskPlcCmd);

        // VALUE
        String value = map.get("value");

        // STATUS
        int[] status = tuskPlcCmdHelper.getValue(value);

        // UPDATE-DEVICE_STATUS
        TuskPlcNettyTcpClient.updateDeviceStatus(clientProtocol.getConfigList(), status);

        // The raw status array is logged after the listeners have been updated, so the log shows
        // what was applied.
        LogUtil.debug(deviceConfig.getDeviceName(), "deviceInfo=REPORT_STATE startingAddr={} quantityOfCoils={} status={}",
                deviceConfig.getStartingAddr(), deviceConfig.getQuantityOfCoils(), status);
    }

    /**
     * SIEMENS_S7
     *
     * @param clientProtocol CLIENT_PROTOCOL
     * @param deviceConfig   DEVICE_CONFIG
     * @throws Exception EXP
     */
    private void readSiemensS7Status(ClientProtocolForReading clientProtocol,
                                     DeviceConfig deviceConfig) throws Exception {
        // DEVICE_NAME
        String deviceName = deviceConfig.getDeviceName();
        // STATUS_PARSE
        String statusParse = deviceConfig.getStatusParse();
        // CHECKED
        Assert.notEmpty(statusParse, "[S7_CLIENT]: deviceName={} statusParse is empty", deviceName);

        // PARSE-STATUS_PARSE
        JSONObject parseJson = JSONObject.parseObject(statusParse);
        // STATUS_JSON
        JSONObject statusJson = parseJson.getJSONObject("status");
        // CHECKED
        Assert.notEmpty(statusJson, "[S7_CLIENT]: deviceName={} status is empty", deviceName);

        // VALUES
        Collection<Object> values = statusJson.values();
        // STATUS
        JSONObject status = s7ClientHelper.readSync(deviceConfig.getIp(), deviceConfig.getPort(), deviceConfig, values.toArray(new String[values.size()]));

        // UPDATE-DEVICE_STATUS
        s7ClientHelper.updateDeviceStatus(clientProtocol.getConfigList(), status);

        // The addresses are the values of the status object, sent in one request as a String
        // array; a value that is not a string makes toArray throw ArrayStoreException before any
        // read.
        LogUtil.debug(deviceConfig.getDeviceName(), "[SIEMENS_S7][READ]:  deviceName={} addresses={} status={}",
                deviceConfig.getDeviceName(), values, status);
    }

    /**
     * FINS_TCP
     *
     * @param clientProtocol CLIENT_PROTOCOL
     * @param host           HOST
     * @param deviceConfig   DEVICE_CONFIG
     * @throws Exception EXP
     */
    private void readOmRonStatus(ClientProtocolForReading clientProtocol,
                                 String host,
                                 DeviceConfig deviceConfig) throws Exception {
        // CMD
        OmRonCmd omRonCmd = new OmRonCmd();
        // The device name is the "ip:port" host, the same key getClient(host) uses below, so the
        // client that applies the status is the one for this connection.
        omRonCmd.setDeviceName(host);
        omRonCmd.setAddress(deviceConfig.getStartingAddr());
        omRonCmd.setQuantityOfCoils(deviceConfig.getQuantityOfCoils());
        // The config's device id is sent as the FINS client node.
        omRonCmd.setClientNode(deviceConfig.getDeviceId());
        omRonCmd.setIp(clientProtocol.getIp());
        omRonCmd.setPort(clientProtocol.getPort());

        // READ
        Map<String, String> map = omRonCmdHelper.readSync(deviceConfig.getIp(), deviceConfig.getPort(), omRonCmd);

        // VALUE
        String value = map.get("value");
        // STATUS
        int[] status = omRonCmdHelper.getValue(value);

        // CLIENT
        OmRonNettyTcpClient client = omRonCmdHelper.getClient(host);
        // UPDATE-DEVICE_STATUS
        client.updateDeviceStatus(clientProtocol.getConfigList(), status);

        // The start address and count are logged from the first config, which supplied them for
        // the whole read.
        LogUtil.debug(deviceConfig.getDeviceName(), "[FINS_TCP][READ]: deviceName={} startingAddr={} quantityOfCoils={} status={}",
                deviceConfig.getDeviceName(), deviceConfig.getStartingAddr(), deviceConfig.getQuantityOfCoils(), status);

    }

    /**
     * The per-service chain runs first; if it throws, the per-device chain is not run in this
     * call.
     */
    @TuskRedissonLock(prefixKey = "deviceStatus")
    public void offlineJudgement() throws Exception {
        // PALADIN
        offlineJudgement4Paladin();

        // 除PALADIN外的其他设备在线判断
        offlineJudgementExcludePaladin();
    }

    /**
     * 除PALADIN外的其他设备在线判断
     */
    public void offlineJudgementExcludePaladin() throws Exception {
        // MAP
        Map<String, JSONObject> map = DeviceStatusReqListener.getMap();

        // Every locally known status gets its own chain run, except those with "http" as any
        // top-level value.
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            // 设备状态
            JSONObject deviceStatus = entry.getValue();

            // SKIP-HTTP
            if (deviceStatus.containsValue("http")) continue;

            // DEVICE_NAME
            String deviceName = deviceStatus.getString("deviceName");
            // DEVICE_TYPE
            String deviceType = deviceStatus.getString("deviceType");

            // CHAIN
            RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
            // The chain reads the device name and type from this object to find the status it
            // judges.
            deviceChain.setDeviceName(deviceName);
            deviceChain.setDeviceType(deviceType);
            // The chain id chooses which LiteFlow chain runs; it has to match a chain defined in
            // the flow configuration.
            deviceChain.setChainId("offlineJudgementDeviceStatusByRattletrapChain");

            // The chain runs on this thread, one device at a time, so a device whose chain throws
            // ends the loop for the devices after it.
            RattletrapLiteFlowHelper.doChain(deviceChain);
        }
    }

    /**
     * DELETE-OFFLINE_DEVICE_ALARM(离线设备报警警报)
     *
     * @param deviceName DEVICE_NAME
     * @param deviceType DEVICE_TYPE
     */
    private void deleteOfflineDeviceAlarm(String deviceName, String deviceType) {
        // DEVICE_ALARM
        JSONObject alarm = deviceAlarmReqListener.getOne(deviceName, deviceType);

        // TIME
        Long time = alarm.getLong("time");
        // 当前时间
        LocalDateTime now = LocalDateTime.now();

        // 时间差
        Duration duration = Duration.between(DateUtil.localDateTime(time), now);
        // DELETE
        if (duration.toSeconds() > DeviceStatusReqListener.timeout) {
            // DELETE
            deviceAlarmReqListener.delete(deviceName, deviceType);

            // This is reached only when the alarm's stored time is more than
            // DeviceStatusReqListener.timeout seconds before now; newer alarms are left in place.
            LogUtil.trace(deviceName, "[DEVICE_ALARM][DELETE]: deviceName={}", deviceName);
        }
    }

    /**
     * PALADIN的设备在线判断
     *
     * @throws Exception EXP
     */
    public void offlineJudgement4Paladin() throws Exception {
        // CHAIN
        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        // No device name or type is set, so this chain works across all devices grouped by service
        // id rather than on a single one.
        deviceChain.setChainId("offlineJudgementDeviceStatusByTuskServiceIdChain");

        // The chain runs on this thread; an exception propagates to offlineJudgement and stops it
        // before the per-device pass.
        RattletrapLiteFlowHelper.doChain(deviceChain);
    }

    /**
     * MERLIN
     */
    public void pushDeviceInfo2Paladin() throws Exception {
        // MAP
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, JSONObject>> tuskServiceIdAndDeviceStatusMap
                = DeviceStatusReqListener.getDeviceStatusMapByTuskServiceId();

        // ACTIVITY-MAP
        Map<String, RattletrapDeviceActivity> activityMap
                = ExecutingRattletrapDeviceActivityHelper.getMap(DeviceTypeEnum.AGV_R.getValue());
        // DEVICE_TYPE_AND_GROUP-MAP
        Map<String, Map<String, Long>> deviceTypeAndGroupMap = DeviceGroupHelper.getDeviceTypeAndGroupMap();

        // FOR-TUSK_CLOUD_SERVICE_ID
        for (Map.Entry<Integer, ConcurrentHashMap<String, JSONObject>> entry : tuskServiceIdAndDeviceStatusMap.entrySet()) {
            // TUSK_CLOUD_SERVICE_ID
            Integer tuskServiceId = entry.getKey();

            // * 根据tuskServiceId获取PaladinLettuceClient
            PaladinLettuceClient paladinLettuceClient = PaladinHelper.getPaladinLettuceClientByTuskServiceId(tuskServiceId);
            // 无法找到redis服务时,跳出及其他操作
            if (null == paladinLettuceClient) {
                // A service id with no client is skipped, so its statuses are not pushed in this
                // run.
                log.trace("[PALADIN_REDIS]: tuskServiceId={} not found", tuskServiceId);
                continue;
            }

            // DEVICE_STATUS-MAP
            Map<String, JSONObject> deviceStatusMap = entry.getValue();

            // * DEVICE_STATUS-MAP
            // * KEY: DEVICE_NAME
            // * VALUE: DEVICE_STATUS
            Map<String, JSONObject> deviceNameAndStatusMap = new HashMap<>();
            // * DEVICE_CMD_STATUS-MAP
            // * KEY: DEVICE_NAME
            // * VALUE: DEVICE_CMD_STATUS
            Map<String, JSONObject> deviceNameAndCmdStatusMap = new HashMap<>();

            // GET SERVER-DEVICE_CMD_STATUS
            Map<Object, Object> cmdStsMap = paladinLettuceClient.hmget("paladin:device_cmd_sts_update");

            // FOR-DEVICE_STATUS
            for (Map.Entry<String, JSONObject> deviceStatusEntry : deviceStatusMap.entrySet()) {
                // DEVICE_STATUS
                JSONObject deviceStatus = deviceStatusEntry.getValue();

                // DEVICE_TYPE
                String deviceType = deviceStatus.getString("deviceType");

                // AGV_DEVICE_LIST
                if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
                    // AGV_STATUS
                    JSONObject agvStatus = getMerlinAgvStatus(deviceStatus, deviceTypeAndGroupMap, activityMap);
                    // A null result means the status has no z value; the AGV is then left out of
                    // both the status and the command-status hashes.
                    if (null != agvStatus) {
                        // UPDATE-DEVICE_STATUS-MAP
                        deviceNameAndStatusMap.put(deviceStatus.getString("deviceName"), agvStatus);

                        // DEVICE_CMD_STATUS
                        JSONObject deviceCmdStatus = getMerlinDeviceCmdStatus(false, agvStatus, cmdStsMap);
                        // A null command status (no z or empty cmd_seq) leaves that AGV out of the
                        // command-status hash, while its status is still written.
                        if (null != deviceCmdStatus) {
                            // UPDATE-DEVICE_CMD_STATUS-MAP
                            deviceNameAndCmdStatusMap.put(deviceStatus.getString("deviceName"), deviceCmdStatus);
                        }
                    }
                }

                // CHARGING_DEVICE_LIST
                else if (DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
                    // CHG_STATUS
                    JSONObject chgStatus = getMerlinChgStatus(deviceStatus, deviceTypeAndGroupMap);
                    // Chargers get only a status entry and never a command status.
                    if (null != chgStatus) {
                        // UPDATE-DEVICE_STATUS-MAP
                        deviceNameAndStatusMap.put(deviceStatus.getString("deviceName"), chgStatus);
                    }
                }
            }

            // SET SERVER-DEVICE_STATUS
            paladinLettuceClient.hmset("paladin:device:status", deviceNameAndStatusMap);
            // FOR-DEVICE_STATUS
            for (Map.Entry<String, JSONObject> merlinDeviceStatusEntry : deviceNameAndStatusMap.entrySet()) {
                // These entries are what was just written to the status hash, logged one per
                // device.
                String deviceName = merlinDeviceStatusEntry.getKey();
                JSONObject jsonObject = merlinDeviceStatusEntry.getValue();

                // Each device's converted status is traced under its own device name, so the
                // entries can be followed per device.
                LogUtil.trace(deviceName, "[DEVICE_STATUS][UPDATE][TO][PALADIN]: deviceName={} {}",
                        deviceName, jsonObject);
            }

            // SET SERVER-DEVICE_CMD_STATUS
            paladinLettuceClient.hmset("paladin:device_cmd_sts_update", deviceNameAndCmdStatusMap);
            // FOR-DEVICE_CMD_STATUS
            for (Map.Entry<String, JSONObject> merlinDeviceCmdStatusEntry : deviceNameAndCmdStatusMap.entrySet()) {
                // These entries are what was just written to the command-status hash, logged one
                // per device.
                String deviceName = merlinDeviceCmdStatusEntry.getKey();
                JSONObject jsonObject = merlinDeviceCmdStatusEntry.getValue();

                // Each command status is traced under its device name after the hash write, so the
                // log matches what was stored.
                LogUtil.trace(deviceName, "[DEVICE_CMD_STATUS][UPDATE][TO][PALADIN]: deviceName={} {}",
                        deviceName, jsonObject);
            }
        }
    }

    /**
     * CHG
     */
    private JSONObject getMerlinChgStatus(JSONObject deviceStatus, Map<String, Map<String, Long>> deviceTypeAndGroupMap) {
        // MAP_Z
        Integer mapZ = deviceStatus.getInteger("z");
        // Without a z value the charger is not converted and is left out of the push.
        if (null == mapZ) {
            LogUtil.warn(deviceStatus.getString("deviceName"), "deviceName={} mapZ is null", deviceStatus.getString("deviceName"));
            return null;
        }

        // TARGET
        JSONObject targetJson = DefaultDeviceStatusConfig.merlinChg();
        // PARSE
        targetJson = JsonParseUtil.parse(targetJson, deviceStatus);
        // CHG
        if (ObjectUtil.equals(ChgModeEnum.AUTOMATIC.getMode(), deviceStatus.getInteger("mode"))
                && ObjectUtil.equals(MerlinDeviceStatusEnum.AVAILABLE.getCode(), deviceStatus.getInteger("enable"))
                && ObjectUtil.equals(ChgErrStatusEnum.NORMAL.getStatus(), deviceStatus.getInteger("err"))
                && !deviceStatus.getBoolean("offline")) {
            // A charger is AVAILABLE only when mode is automatic, enable is available, err is
            // normal and offline is false; any other combination gives UNAVAILABLE.
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.AVAILABLE.getCode());
        } else {
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.UNAVAILABLE.getCode());
        }

        // GROUP
        Long deviceGroup = getDeviceGroup(deviceStatus, deviceTypeAndGroupMap);
        // The same group value is written to both sub_type and rGrp.
        targetJson.put("sub_type", deviceGroup);
        targetJson.put("rGrp", deviceGroup);

        // TIME
        targetJson.put("time", deviceStatus.getLong("time"));

        // The time copied from the local status lets a reader of the hash see how old the entry
        // is.
        return targetJson;
    }

    /**
     * deviceCmdSts
     *
     * @param deviceStatus DEVICE_STATUS
     * @return DEVICE_CMD_STATUS
     * @throws Exception EXP
     */
    public JSONObject getMerlinDeviceCmdStatus(boolean debug, JSONObject deviceStatus, Map<Object, Object> cmdStsMap) throws Exception {
        // MAP_Z
        Integer mapZ = deviceStatus.getInteger("z");
        // DEVICE_NAME
        String deviceName = deviceStatus.getString("deviceName");

        // Without a z value, a call with debug=true fails at the assertion, so debug callers get
        // an error message; the push path passes false and gets null.
        if (null == mapZ) {
            log.warn("deviceName={} mapZ is null", deviceStatus.getString("deviceName"));

            Assert.isFalse(
                    debug,
                    "[DEVICE_CMD_STATUS][GET]: deviceName={} the z-coordinate of the device status doesn't exist",
                    deviceName
            );
            LogUtil.warn(deviceStatus.getString("deviceName"), "deviceName={} mapZ is null", deviceStatus.getString("deviceName"));
            Assert.isFalse(
                    debug,
                    "[DEVICE_CMD_STATUS][GET]: deviceName={} the z-coordinate of the device status doesn't exist",
                    deviceName
            );

            return null;
        }

        // DEVICE_CMD_STS
        JSONObject deviceCmdSts = DefaultDeviceCmdConfig.merlinCmdSts4DeviceStatus();
        // PARSE
        deviceCmdSts = JsonParseUtil.parse(deviceCmdSts, deviceStatus);
        // An empty cmd_seq after parsing means the device has no command to report, so null is
        // returned (or the assertion fails when debug is true).
        if (StringUtil.isEmpty(deviceCmdSts.getString("cmd_seq"))) {
            log.trace("deviceName={} cmd_seq is empty", deviceStatus.getString("id"));
            Assert.isFalse(
                    debug,
                    "[DEVICE_CMD_STATUS][GET]: deviceName={} the cmd_seq of the device status doesn't exist, the device hasn't received any cmds",
                    deviceName
            );
            LogUtil.trace(deviceStatus.getString("id"), "deviceName={} cmd_seq is empty", deviceStatus.getString("id"));
            Assert.isFalse(
                    debug,
                    "[DEVICE_CMD_STATUS][GET]: deviceName={} the cmd_seq of the device status doesn't exist, the device hasn't received any cmds",
                    deviceName
            );

            return null;
        }

        // TASK_STAT
        int taskStat = deviceStatus.getInteger("task_stat");
        // COMPLETED
        if (taskStat == 1) {
            // A task_stat of 1 marks the command COMPLETED, whatever was stored before.
            deviceCmdSts.put("sts", TaskStatusLegoEnum.COMPLETED.getStatus());
        }
        // PHASE-ONE-COMPLETED
        else if (taskStat == 21 && "12".equals(deviceStatus.getString("agv_stat"))) {
            // A task_stat of 21 together with agv_stat "12" marks the first phase done.
            deviceCmdSts.put("sts", "PHASE-ONE");
        }
        // EXECUTING
        else {
            // deviceCmdSts from server service
            Object cmdSts = cmdStsMap.get(deviceName);
            // The previous command status comes from the hash read once per service before the
            // loop, so it is the value stored before this push.
            JSONObject oldDeviceCmdSts = ObjectUtil.isNotEmpty(cmdSts)
                    ? JSONObject.parseObject(JSONObject.toJSONString(cmdSts))
                    : null;
            // 无旧状态, 或指令序号不同, 或旧状态不是 PHASE-ONE
            if (ObjectUtil.isEmpty(oldDeviceCmdSts)
                    || !StringUtil.equals(oldDeviceCmdSts.getString("cmd_seq"), deviceStatus.getString("cmd_seq"))
                    || !StringUtil.equals(oldDeviceCmdSts.getString("sts"), "PHASE-ONE")) {
                // EXECUTING is used unless the stored entry has the same cmd_seq and "PHASE-ONE".
                // Example: stored {cmd_seq:"A", sts:"PHASE-ONE"} and current cmd_seq "B" gives
                // EXECUTING.
                deviceCmdSts.put("sts", TaskStatusLegoEnum.EXECUTING.getStatus());

                return deviceCmdSts;
            }
            // Same cmd_seq with stored "PHASE-ONE" keeps "PHASE-ONE", so a phase already reached
            // is not set back to EXECUTING while task_stat moves on.
            if (StringUtil.equals(oldDeviceCmdSts.getString("sts"), "PHASE-ONE")) {
                deviceCmdSts.put("sts", "PHASE-ONE");
            }
        }

        return deviceCmdSts;
    }

    /**
     * AGV
     */
    private JSONObject getMerlinAgvStatus(JSONObject deviceStatus,
                                    Map<String, Map<String, Long>> deviceTypeAndGroupMap,
                                    Map<String, RattletrapDeviceActivity> activityMap) {
        // MAP_Z
        Integer mapZ = deviceStatus.getInteger("z");
        // Without a z value the AGV is not converted and is left out of the push.
        if (null == mapZ) {
            LogUtil.warn(deviceStatus.getString("deviceName"), "deviceName={} mapZ is null", deviceStatus.getString("deviceName"));
            return null;
        }

        // TARGET
        JSONObject targetJson = DefaultDeviceStatusConfig.merlinRobot();
        // PARSE
        targetJson = JsonParseUtil.parse(targetJson, deviceStatus);

        // AGV_STAT
        int agvStat = deviceStatus.getInteger("agv_stat");
        // This range test comes first, so any agv_stat code above emergency stop maps to EXCEPTION
        // before the exact matches below are tried.
        if (agvStat > AgvStatusEnum.EMERGENCY_STOP.getCode()) {
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.EXCEPTION.getCode());
        }
        else if (agvStat == AgvStatusEnum.EMERGENCY_STOP.getCode()) {
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.EMERGENCY_STOP.getCode());
        }
        else if (agvStat == AgvStatusEnum.BE_BLOCKED.getCode()) {
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.OBSTACLE.getCode());
        }
        else if (List.of(AgvStatusEnum.RUNNING.getCode(), AgvStatusEnum.LINE.getCode(),
                AgvStatusEnum.ROT.getCode(), AgvStatusEnum.CURVE.getCode()).contains(agvStat)) {
            // The four motion states all map to RUNNING.
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.RUNNING.getCode());
        }
        else if (agvStat == AgvStatusEnum.IDLE.getCode()) {
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.IDLE.getCode());
        }
        else if (agvStat == AgvStatusEnum.CHARGING.getCode() || agvStat == AgvStatusEnum.FULL_CHARGING.getCode()) {
            // Both charging and full charging map to CHARGING.
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.CHARGING.getCode());
        }
        else if (agvStat == AgvStatusEnum.PAUSE.getCode()) {
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.PAUSE.getCode());
        }
        else {
            // Any code not matched above is reported as RUNNING.
            targetJson.put("merlin_stat", MerlinDeviceStatusEnum.RUNNING.getCode());
        }

        // GROUP
        Long deviceGroup = getDeviceGroup(deviceStatus, deviceTypeAndGroupMap);
        // The same group value is written to both sub_type and rGrp.
        targetJson.put("sub_type", deviceGroup);
        targetJson.put("rGrp", deviceGroup);

        // TIME
        targetJson.put("time", deviceStatus.getLong("time"));

        return targetJson;
    }

    /**
     * GROUP
     */
    private Long getDeviceGroup(JSONObject deviceStatus, Map<String, Map<String, Long>> deviceTypeAndGroupMap) {
        // Name and type come from the local keys, not from the merlin fields of the converted
        // object.
        String deviceName = deviceStatus.getString("deviceName");
        String deviceType = deviceStatus.getString("deviceType");

        // DEVICE_NAME_AND_GROUP
        Map<String, Long> deviceNameAndGroup = deviceTypeAndGroupMap.get(deviceType);
        Long deviceGroup;
        // A group set for this device name within its type wins; with no entry for the type or the
        // name, the type's default group is used.
        if (CollectionUtil.isNotEmpty(deviceNameAndGroup)
                && null != deviceNameAndGroup.get(deviceName)) {
            deviceGroup = deviceNameAndGroup.get(deviceName);
        }
        else {
            // DEFAULT GROUP
            deviceGroup = DeviceGroupHelper.getDefaultGroup(deviceType);
        }

        // This value goes to both sub_type and rGrp of the converted status.
        return deviceGroup;
    }

    /**
     * Pulls statuses from every service's status hash and adds those missing locally, to the main
     * map and to the per-service map separately. Existing local entries are never overwritten.
     */
    public void syncDeviceInfoFromPaladin() {
        // PALADIN_LETTUCE_CLIENT_LIST
        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        // With no clients configured there is nothing to sync.
        if (CollectionUtil.isEmpty(paladinLettuceClientList)) return;

        // FOR-LETTUCE_CLIENT
        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {
            // DEVICE_STATUS-MAP
            Map<Object, Object> deviceStatusMap = paladinLettuceClient.hmget("paladin:device:status");
            // An empty hash on one service does not stop the sync of the others.
            if (deviceStatusMap.isEmpty()) continue;

            // FOR-DEVICE_STATUS-MAP
            for (Map.Entry<Object, Object> entry : deviceStatusMap.entrySet()) {
                // JSON
                JSONObject status = JSON.parseObject(JSON.toJSONString(entry.getValue()));

                // The remote entries use dev_type and id. Copying them into deviceType and
                // deviceName gives the local lookups the keys they expect.
                String deviceType = status.getString("dev_type");
                String deviceName = status.getString("id");

                status.put("deviceType", deviceType);
                status.put("deviceName", deviceName);

                // 本地无该设备状态时补充
                if (!DeviceStatusReqListener.hasStatus(deviceName, deviceType)) {
                    // The status is marked offline before it is stored, so a stale remote entry
                    // does not show up as online locally.
                    setStatusOffline(status);
                    // PUT
                    DeviceStatusReqListener.update(status);
                    LogUtil.debug(deviceName, "[DEVICE_STATUS][UPDATE][BY_SYNC_PALADIN] deviceName={} deviceType={} {}",
                            deviceName, deviceType, status);
                }

                // 本地按 TuskServiceId 无该设备状态时补充
                Integer mapZ = DeviceStatusReqListener.getMapZ(status);
                // The per-service map is checked on its own, keyed also by the z value from
                // getMapZ, so an entry can be added here even when the main map already had it.
                if (!DeviceStatusReqListener.hasStatusByTuskServiceId(deviceName, deviceType, mapZ)) {
                    setStatusOffline(status);
                    // PUT
                    DeviceStatusReqListener.updateDeviceStatus4TuskServiceId(status);
                    LogUtil.debug(deviceName, "[DEVICE_STATUS][UPDATE][BY_SYNC_PALADIN] deviceName={} deviceType={} {}",
                            deviceName, deviceType, status);
                }
            }
        }
    }

    /**
     * Sets offline to true when the status time is more than DeviceStatusReqListener.timeout
     * seconds before now. It never sets false, so a fresher entry keeps whatever offline value it
     * arrived with.
     */
    private void setStatusOffline(JSONObject status) {
        // 当前时间
        LocalDateTime now = LocalDateTime.now();

        // 时间差
        Duration duration = Duration.between(DateUtil.localDateTime(status.getLong("time")), now);
        // 设备已离线
        if (duration.toSeconds() > DeviceStatusReqListener.timeout) {
            // Changing the object in place means the same change applies to both puts in the sync
            // loop.
            status.put("offline", true);
        }
    }
}
