/*
 * LiteFlow if-node that does the same activity enrichment as the flat-map variant, but with inputs
 * grouped by device type. Status lists come from the step stored by
 * addDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp. Per-type activity maps come from
 * getDeviceActivityMapByDeviceTypesCmp. Each status is matched only against the activity map of
 * its own type key, and AGV_R is detected from that key rather than from a dev_type field.
 * processIf checks the request data and calls run on the Spring bean. run records the grouped map,
 * changed in place, as both input and output under CMP_NAME in the tusk cmp step map.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hyjal设备状态增加设备活动信息
 * 
 */
@LiteflowComponent(id = AddDeviceActivity2HyjalDeviceTypeAndStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加设备活动信息")
public class AddDeviceActivity2HyjalDeviceTypeAndStatusMapCmp extends NodeIfComponent {

    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(AddDeviceActivity2HyjalDeviceTypeAndStatusMapCmp.class);

    /**
     * 组件名称
     */
    public static final String CMP_NAME = "addDeviceActivity2HyjalDeviceTypeAndStatusMapCmp";

    /**
     * Status key for an AGV_R device's lift activity names; it is written only when the AGV_R type
     * has an activity map.
     */
    public static final String KEY_LHD_ACTIVITY_NAMES = "lhdActivityNames";

    /**
     * Delegates to run on the Spring-managed bean; request data that is not a
     * RattletrapDeviceChain fails at the cast.
     */
    @Override
    public boolean processIf() throws Exception {

        // 获取chainId
        String chainId = this.getChainId();

        // 从slot获取数据对象
        Object requestData = this.getRequestData();

        // 基础检测
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 执行
        return Objects
                .requireNonNull(SpringContextUtil.getBean(AddDeviceActivity2HyjalDeviceTypeAndStatusMapCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * 将设备活动信息写入按设备类型分组的设备状态map
     *
     * @param deviceChain 设备chain数据
     * @return 始终为true
     * @throws Exception 处理异常
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 构建CmpStep对象
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 设置设备名称
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 构建Params对象
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 获取设备状态map对象
        Map<String, List<JSONObject>> deviceTypeAndStatusMap = RattletrapLiteFlowHelper.getDeviceTypeAndStatusMap(
                deviceChain.getChainId(), "addDeviceRegInfo2HyjalDeviceTypeAndStatusMapCmp",
                deviceChain.getTuskCmpStepMap());
        // hash记录设备状态
        newInputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);

        // 获取设备类型与活动map对象
        Map<String, Map<String, RattletrapDeviceActivity>> deviceTypeAndActivityMap = RattletrapLiteFlowHelper
                .getDeviceTypeAndActivityMap(deviceChain.getChainId(), "getDeviceActivityMapByDeviceTypesCmp",
                        deviceChain.getTuskCmpStepMap());
        // hash记录设备活动map对象
        newInputParamsMap.put("device_type_and_activity_map", deviceTypeAndActivityMap);

        // 塞入Params到CmpStep
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 记录输出对象集合
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 遍历所有设备状态信息
        for (Map.Entry<String, List<JSONObject>> entry : deviceTypeAndStatusMap.entrySet()) {
            // 获取设备类型
            String deviceType = entry.getKey();
            // 获取设备状态对象
            List<JSONObject> deviceStatusList = entry.getValue();

            // Statuses are handled in list order within each type; every status of a type sees the
            // same per-type activity map.
            for (JSONObject deviceStatus : deviceStatusList) {
                // 获取设备名称
                String deviceName = deviceStatus.getString("deviceName");
                // 如果没有此类型的设备活动，不处理
                if (null == deviceTypeAndActivityMap.get(deviceType)) {
                    // When the type has no activity map, the status is left untouched, including
                    // AGV_R statuses, which then get no lhdActivityNames at all; the flat-map
                    // variant always writes that list.
                    continue;
                }

                // 如果是AGV_R类型设备，遍历所有lhd状态、设备活动，哈希升降机活动名称
                if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceType)) {
                    // 存储活动名称变量
                    List<String> lhdActivityNames = new ArrayList<>();
                    // 依次遍历roller_stat
                    JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                    // Iterates the lift entries in array order, so the names keep the roller_stat
                    // order.
                    for (int i = 0; i < rollerStats.size(); i++) {
                        // Only the id of each lift entry is read.
                        JSONObject rollerStat = rollerStats.getJSONObject(i);

                        // The id builds the lookup key, e.g. "AGV01" with id 3 gives
                        // "AGV01-lhd-3"; a missing id yields "AGV01-lhd-null".
                        Integer id = rollerStat.getInteger("id");

                        // 拼接key
                        String rollerName = deviceName + "-lhd-" + id;

                        // The lookup is safe from a null map here because the per-type map was
                        // checked above for this same deviceType.
                        RattletrapDeviceActivity rattletrapDeviceActivity = deviceTypeAndActivityMap.get(deviceType)
                                .get(rollerName);
                        // Lifts without an activity add nothing, so an AGV_R whose lifts are all
                        // idle gets an empty list.
                        if (null == rattletrapDeviceActivity) {
                            // Only this lift is skipped; the loop continues with the next
                            // roller_stat entry.
                            continue;
                        }

                        // 记录活动名称
                        lhdActivityNames.add(rattletrapDeviceActivity.getName());
                    }
                    // 记录活动名称集合
                    deviceStatus.put(KEY_LHD_ACTIVITY_NAMES, lhdActivityNames);
                }

                // 获取设备活动信息
                RattletrapDeviceActivity rattletrapDeviceActivity = deviceTypeAndActivityMap.get(deviceType)
                        .get(deviceName);
                // A device without its own activity keeps its status without taskId or
                // activityName, but keeps any lift name list already added.
                if (null == rattletrapDeviceActivity) {
                    // Continues with the next status in the same type's list.
                    continue;
                }

                // 记录taskId字段
                deviceStatus.put("taskId", rattletrapDeviceActivity.getTaskId());

                // 记录activityName字段
                deviceStatus.put("activityName", rattletrapDeviceActivity.getName());
            }
        }

        // 记录输出对象
        newOutputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);

        // 放入CmpStepMap中
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 新CmpStepMap放到chain组件输入map中，Key=cmpId
        deviceChain.getTuskCmpStepMap().put(AddDeviceActivity2HyjalDeviceTypeAndStatusMapCmp.CMP_NAME, newCmpStepMap);

        // Always true, so the IF branch using this node always takes its true path.
        return true;
    }
}
