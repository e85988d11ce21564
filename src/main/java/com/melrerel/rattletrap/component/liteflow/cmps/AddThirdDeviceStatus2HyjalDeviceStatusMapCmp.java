/*
 * Adds third-party status data to every device status in the map, changing each entry in place.
 * Each entry gets a JSON text copy of itself under status. Entries whose dev_type matches the
 * AGV_R device type also get a list of roller messages under lhdStats, built from their
 * roller_stat array. process checks the request and calls run on the Spring bean of this class.
 * run records its inputs and outputs under CMP_NAME, and process discards the true that run
 * returns.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.dto.DeviceConfig;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.enums.AgvRollerStatEnum;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增加第三方设备状态
 */
@LiteflowComponent(id = AddThirdDeviceStatus2HyjalDeviceStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加第三方设备状态")
public class AddThirdDeviceStatus2HyjalDeviceStatusMapCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(AddThirdDeviceStatus2HyjalDeviceStatusMapCmp.class);

    public static final String CMP_NAME = "addThirdDeviceStatus2HyjalDeviceStatusMapCmp";

    /**
     * Key under which the roller message list is stored on an AGV_R status.
     */
    public static final String KEY_LHD_STATS = "lhdStats";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // The cast requires a RattletrapDeviceChain, and requireNonNull throws if the Spring
        // context returns no bean.
        Objects.requireNonNull(SpringContextUtil.getBean(AddThirdDeviceStatus2HyjalDeviceStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // Statuses come from the step named getDeviceStatusMapByDeviceTypeCmp and are changed in
        // place, so input_params shows the changes too.
        Map<String, JSONObject> deviceStatusMap = RattletrapLiteFlowHelper.getDeviceStatusMap(deviceChain.getChainId(), "getDeviceStatusMapByDeviceTypeCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_status_map", deviceStatusMap);

        Map<String, Map<String, DeviceConfig>> allDeviceConfigMap = RattletrapLiteFlowHelper.getAllDeviceConfigMap(deviceChain.getChainId(), "getAllDeviceConfigMapCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("all_device_config_map", allDeviceConfigMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        for (Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()) {
            JSONObject deviceStatus = entry.getValue();
            // The text copy is taken before lhdStats is added, so it never contains the roller
            // messages; if a status key already exists, it is serialized into the new value and
            // then replaced.
            deviceStatus.put("status", JSON.toJSONString(deviceStatus));
            // 辊筒车
            if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceStatus.getString("dev_type"))) {
                List<String> lhdStats = new ArrayList<>();
                // Each roller_stat element is expected to carry an integer id and an integer stat
                // code.
                JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                for (int i = 0; i < rollerStats.size(); i++) {
                    JSONObject rollerStat = rollerStats.getJSONObject(i);
                    Integer id = rollerStat.getInteger("id");
                    Integer stat = rollerStat.getInteger("stat");
                    // Turns the stat code into its message text through
                    // AgvRollerStatEnum.STAT_MAP; if the lookup yields null, String.format writes
                    // the word null.
                    String statMsg = AgvRollerStatEnum.STAT_MAP.get(stat);
                    // Prefixes the message with 辊筒 and the roller id, e.g. id 2 with mapped text X
                    // gives 辊筒2X.
                    String msg = String.format("辊筒%s%s", id, statMsg);
                    lhdStats.add(msg);
                }
                // The messages stay in roller_stat order, one for each array element.
                deviceStatus.put(KEY_LHD_STATS, lhdStats);
            }
        }
        newOutputParamsMap.put("device_status_map", deviceStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Stored under CMP_NAME, replacing any earlier entry with that key, for later steps to
        // read.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);
        return true;
    }
}
