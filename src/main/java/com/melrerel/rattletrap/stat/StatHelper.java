/*
 * Builds periodic statistics from the live device status maps kept by DeviceStatusReqListener: an
 * hourly average battery level stored in a Redis hash, and per-AGV and per-charging-pile status
 * points written to InfluxDB. Each stat method reads the status map of every device type in a list
 * from DeviceTypeEnum, derives one value per device, and writes the result in a single call. AGV
 * status is derived from the status fields together with any executing activity found by
 * ExecutingPaladinDeviceActivityHelper. getInstance lets static callers reach the Spring-managed
 * bean.
 */
package com.melrerel.rattletrap.stat;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.AgvStat;
import com.melrerel.common.device.enums.ChargeStatusEnum;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.middleware.influxdb.enums.InfluxNameEnum;
import com.melrerel.common.system.enums.RattletrapRedisKeyEnum;
import com.melrerel.rattletrap.common.InfluxDbUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.RattletrapLettuceClient;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.melrerel.rattletrap.lothar.LotharUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StatHelper {
    private static final Logger log = LoggerFactory.getLogger(StatHelper.class);

    /**
     * Cached Spring bean, filled on first getInstance call under the class lock.
     */
    private static StatHelper handler = null;

    public static synchronized StatHelper getInstance() {
        if (null == handler) {
            handler = SpringContextUtil.getBean(StatHelper.class);
        }
        return handler;
    }

    /**
     * Averages the "soc" field over every AGV that reports one, using integer division: soc 80, 75
     * and 90 give 245 / 3 = 81; with no reporting AGV the average stays 0.
     */
    public void stat4ChargeAvg(){
        List<String> agvDeviceList = DeviceTypeEnum.AGV_DEVICE_LIST;
        int chargeAll = 0;
        int size = 0;
        int chargeAvg = 0;
        for (String deviceType : agvDeviceList) {
            // 获取agv当前状态
            Map<String, JSONObject> agvMap = DeviceStatusReqListener.getMap(deviceType);
            if (agvMap == null || agvMap.size() == 0) {
                continue;
            }
            for (Map.Entry<String, JSONObject> entry : agvMap.entrySet()) {
                if (null != entry.getValue().get("soc")){
                    int soc = (int) entry.getValue().get("soc");
                    chargeAll += soc;
                    size++;
                }
            }
        }
        if (size > 0) {
            chargeAvg=chargeAll/size;
        }
        // 保存平均电量到redis
        String key = RattletrapRedisKeyEnum.RATTLETRAP_STAT_APR_AVG_CHG.getValue();
        // Existing hourly values are read before the key is rewritten so they can be carried over.
        Map<Object, Object> objectMap = RattletrapLettuceClient.getInstance().hmget(key);
        Map<Object, Object> resultMap = new HashMap<>();
        //按小时时间列表合并：当前小时取最新平均值，其余取redis中已有的值，缺省为0
        List<String> timeList = DateUtil.getTimeListRangeByHour();
        String timeNow= DateUtil.formatTimeHour(new Date());
        int finalChargeAvg = chargeAvg;
        timeList.forEach(time -> {
            // Only the current hour gets the new average; other hours keep their stored value or 0
            // when absent.
            int count = time.equals(timeNow) ? finalChargeAvg :(int)objectMap.getOrDefault(time, 0);
            resultMap.put(time, count);
        });
        // Delete then write, so hours no longer in the time list are dropped from the hash instead
        // of lingering.
        RattletrapLettuceClient.getInstance().del(key);
        RattletrapLettuceClient.getInstance().hmset(key,resultMap);
    }
    /**
     * 统计AGV工作状态
     */
    public void stat4AgvWorking(){
        try {
            // One batch per call; any exception is logged and swallowed, so a failure on one AGV
            // loses the whole batch for this run.
            BatchPoints batchPoints = InfluxDbUtil.getInstance().buildBatchPoints();

            Map<String, String> agvStatusMap = getAgvStatusMap();
            for (Map.Entry<String, String> entry : agvStatusMap.entrySet()) {
                // Measurement name is a prefix plus the service id; the random tag keeps points
                // with the same timestamp and status from overwriting each other, since InfluxDB
                // treats equal measurement, tags and time as one point.
                Point point = Point.measurement(InfluxNameEnum.PREFIX_MEA_STAT_DEVICE.getKey()+ LotharUtil.getTuskServiceId())
                        .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        .addField("agvNo", entry.getKey())
                        .tag("random", "" + new Random().nextInt(100000))
                        .tag("status",entry.getValue())
                        .build();
                batchPoints.point( point);
            }
            InfluxDbUtil.getInstance().batchInsert(batchPoints);
        }catch (Exception e){
            log.error(e.getMessage(),e);
        }
    }
    /**
     * 统计充电桩状态
     */
    public void stat4ChargingPile(){
        // No try/catch here, unlike stat4AgvWorking, so exceptions propagate to the caller and
        // nothing is written.
        BatchPoints batchPoints = InfluxDbUtil.getInstance().buildBatchPoints();

        List<String> deviceList = DeviceTypeEnum.CHARGING_DEVICE_LIST;
        for (String deviceType : deviceList) {
            Map<String, JSONObject> deviceStatusMap = DeviceStatusReqListener.getMap(deviceType);
            for (Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()) {
                JSONObject deviceStatus = entry.getValue();
                String id = (String) deviceStatus.get("id");
                String status = ChargeStatusEnum.OPEN.getName();
                int enable = (int) deviceStatus.getOrDefault("enable", 0);
                int stat = (int) deviceStatus.get("stat");
                // A missing "enable" counts as 0, so the pile is OFFLINE whatever "stat" says;
                // enabled with stat 1 is WORK, any other enabled state stays OPEN.
                if (enable == 0) {
                    status = ChargeStatusEnum.OFFLINE.getName();
                } else if (stat == 1) {
                    status = ChargeStatusEnum.WORK.getName();
                }

                Point point = Point.measurement(InfluxNameEnum.PREFIX_MEA_STAT_CHG.getKey()
                        + LotharUtil.getTuskServiceId())
                        .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        .addField("id", id)
                        .tag("random", "" + new Random().nextInt(100000))
                        .tag("status", "" + status)
                        .build();
                batchPoints.point(point);
            }
        }
        InfluxDbUtil.getInstance().batchInsert(batchPoints);
    }
    /**
     * 获取AGV状态 并返回 MAP，key为agv, status为agv当前状态
     */
    private Map<String, String> getAgvStatusMap() throws Exception {
        try {
            List<String> agvDeviceList = DeviceTypeEnum.AGV_DEVICE_LIST;
            Map<String, String> resMap = new HashMap<>();
            for (String deviceType : agvDeviceList) {
                // 获取agv当前状态
                Map<String, JSONObject> agvStatusMap = DeviceStatusReqListener.getMap(deviceType);
                for (Map.Entry<String, JSONObject> entry : agvStatusMap.entrySet()) {
                    JSONObject deviceStatus = entry.getValue();
                    // 任务类型
                    int taskType = 10;
                    String agvNo = (String) deviceStatus.get("id");
                    // 正在执行中的设备逻辑
                    RattletrapDeviceActivity deviceActivity = ExecutingPaladinDeviceActivityHelper
                            .getOneExecutingTriggeredByTusk(agvNo, deviceType);
                    if (deviceActivity != null && StringUtil.isNotBlank(deviceActivity.getTaskId())) {
                        taskType = 0;
                    }
                    // 获取agv状态
                    int agvStatus = (int) deviceStatus.get("agv_stat");

                    // agv状态
                    String status = AgvStat.AgvStatEnum.IDLE.getCode();
                    // agv离线状态
                    boolean offline = (boolean) deviceStatus.get("offline");
                    // Priority is ERROR, then CARRY, then CHARGE, then IDLE: an AGV with agv_stat
                    // 13 and a running task reports CARRY, and an offline AGV reports ERROR even
                    // while carrying.
                    if (agvStatus > 128 || offline) {
                        status = AgvStat.AgvStatEnum.ERROR.getCode();
                    } else if (taskType == 0) {
                        status = AgvStat.AgvStatEnum.CARRY.getCode();
                    } else if (agvStatus == 13) {
                        status = AgvStat.AgvStatEnum.CHARGE.getCode();
                    }
                    resMap.put(agvNo, status);
                }
            }
            return resMap;
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept in the new exception; the original stack trace goes to
            // standard error on the line above.
            throw new Exception(e.getMessage());
        }
    }
}
