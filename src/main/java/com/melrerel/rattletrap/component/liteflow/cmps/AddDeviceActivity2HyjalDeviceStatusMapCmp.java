/*
 * LiteFlow if-node that adds activity data to device statuses. It reads the status map stored by
 * getDeviceStatusMapByDeviceTypeCmp and the activity map stored by
 * getDeviceActivityMapByDeviceTypeCmp from the chain's tusk cmp step map. Each status that has a
 * matching activity gets taskId and activityName added. Each AGV_R status also gets the names of
 * its lift activities under KEY_LHD_ACTIVITY_NAMES. processIf validates the request data and
 * delegates to run on the Spring bean. run stores its inputs and outputs under CMP_NAME so that
 * later nodes can read the enriched map. The status objects are changed in place, so the
 * input_params and output_params entries both hold the same map reference.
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
@LiteflowComponent(id = AddDeviceActivity2HyjalDeviceStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加设备活动信息")
public class AddDeviceActivity2HyjalDeviceStatusMapCmp extends NodeIfComponent {

    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(AddDeviceActivity2HyjalDeviceStatusMapCmp.class);

    /**
     * 组件名称
     */
    public static final String CMP_NAME = "addDeviceActivity2HyjalDeviceStatusMapCmp";

    /**
     * Status key for the lift activity names of an AGV_R device; every AGV_R status processed by
     * run gets this key, possibly as an empty list.
     */
    public static final String KEY_LHD_ACTIVITY_NAMES = "lhdActivityNames";

    /**
     * Runs on the bean from the Spring context rather than on this instance; the cast means
     * request data that is not a RattletrapDeviceChain fails with ClassCastException.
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
        return Objects.requireNonNull(SpringContextUtil.getBean(AddDeviceActivity2HyjalDeviceStatusMapCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * 将设备活动信息写入设备状态map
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
        Map<String, JSONObject> deviceStatusMap = RattletrapLiteFlowHelper.getDeviceStatusMap(deviceChain.getChainId(),
                "getDeviceStatusMapByDeviceTypeCmp", deviceChain.getTuskCmpStepMap());

        // hash记录设备状态
        newInputParamsMap.put("device_status_map", deviceStatusMap);

        // 获取设备活动map对象
        Map<String, RattletrapDeviceActivity> deviceActivityMap = RattletrapLiteFlowHelper.getDeviceActivityMap(
                deviceChain.getChainId(), "getDeviceActivityMapByDeviceTypeCmp", deviceChain.getTuskCmpStepMap());

        // hash记录设备活动map对象
        newInputParamsMap.put("device_activity_map", deviceActivityMap);

        // 塞入Params到CmpStep
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 记录输出对象集合
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 依次遍历所有设备状态信息
        for (Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()) {

            // 获取设备状态对象
            JSONObject deviceStatus = entry.getValue();

            // 获取设备名称
            String deviceName = deviceStatus.getString("deviceName");

            // 如果是AGV_R类型设备，遍历所有lhd状态、设备活动，哈希升降机活动名称
            if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceStatus.getString("dev_type"))) {
                // 存储活动名称变量
                List<String> lhdActivityNames = new ArrayList<>();
                // 依次遍历roller_stat
                JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                // Walks the roller_stat entries in array order, so the collected names follow that
                // order.
                for (int i = 0; i < rollerStats.size(); i++) {
                    // Each entry supplies only its id; the other roller fields are not used here.
                    JSONObject rollerStat = rollerStats.getJSONObject(i);

                    // The id forms the activity key, e.g. device "AGV01" with id 2 gives
                    // "AGV01-lhd-2"; a missing id gives "AGV01-lhd-null".
                    Integer id = rollerStat.getInteger("id");

                    // 拼接key
                    String rollerName = deviceName + "-lhd-" + id;

                    // Roller activities come from the same map as whole-device activities and
                    // differ only by the "-lhd-" key suffix.
                    RattletrapDeviceActivity rattletrapDeviceActivity = deviceActivityMap.get(rollerName);
                    // A roller with no activity is skipped, so the list holds names only for
                    // rollers that have an activity.
                    if (null == rattletrapDeviceActivity) {
                        // Skips only this roller; the remaining roller_stat entries are still
                        // checked.
                        continue;
                    }

                    // 记录活动名称
                    lhdActivityNames.add(rattletrapDeviceActivity.getName());
                }
                // 记录活动名称集合
                deviceStatus.put(KEY_LHD_ACTIVITY_NAMES, lhdActivityNames);
            }

            // 获取设备活动信息
            RattletrapDeviceActivity rattletrapDeviceActivity = deviceActivityMap.get(deviceName);
            // A device with no activity of its own keeps its status without taskId or
            // activityName, but an AGV_R still keeps the lhdActivityNames already written.
            if (null == rattletrapDeviceActivity) {
                // Moves on to the next status entry; nothing has been written to this status
                // except the possible lift name list.
                continue;
            }

            // 记录taskId字段
            deviceStatus.put("taskId", rattletrapDeviceActivity.getTaskId());

            // 记录activityName字段
            deviceStatus.put("activityName", rattletrapDeviceActivity.getName());

        }

        // 记录输出对象
        newOutputParamsMap.put("device_status_map", deviceStatusMap);

        // 放入CmpStepMap中
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 新CmpStepMap放到chain组件输入map中，Key=cmpId
        deviceChain.getTuskCmpStepMap().put(AddDeviceActivity2HyjalDeviceStatusMapCmp.CMP_NAME, newCmpStepMap);

        // Always true, so in an IF expression this node always selects the true branch.
        return true;
    }
}
