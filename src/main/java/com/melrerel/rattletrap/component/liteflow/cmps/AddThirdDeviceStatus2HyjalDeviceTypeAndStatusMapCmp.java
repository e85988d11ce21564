/*
 * Enriches the device-type-to-status-list map recorded by the
 * "addDeviceAlarm2HyjalDeviceTypeAndStatusMapCmp" step and records the result as this component's
 * own step in the chain's step map. process validates the request data, then hands the chain to
 * run on the Spring-managed bean. The status objects are changed in place, so the input and output
 * entries of the step record hold the same map and both show the enriched objects. Every status
 * gains a "status" field, and AGV_R statuses also gain a "lhdStats" list of roller messages.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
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

@LiteflowComponent(id = AddThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp.CMP_NAME, name = "hyjal设备状态增加第三方设备状态")
public class AddThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(AddThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp.class);

    public final static String CMP_NAME = "addThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp";
    public static final String KEY_LHD_STATS = "lhdStats";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Calls run on the bean from the Spring context, not on this; if the lookup returns null,
        // requireNonNull throws NullPointerException.
        Objects.requireNonNull(SpringContextUtil.getBean(AddThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 保存组件步骤数据
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 保存输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The string names the earlier step whose recorded output is read, so that step must
        // already have stored its entry in the chain's step map.
        Map<String, List<JSONObject>> deviceTypeAndStatusMap = RattletrapLiteFlowHelper.getDeviceTypeAndStatusMap(
                deviceChain.getChainId(),
                "addDeviceAlarm2HyjalDeviceTypeAndStatusMapCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 保存输出数据
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // The same map object is also stored as the input parameter, so the changes made in this
        // loop show up under both keys.
        for (Map.Entry<String, List<JSONObject>> entry : deviceTypeAndStatusMap.entrySet()) {
            String deviceType = entry.getKey();
            List<JSONObject> deviceStatusList = entry.getValue();
            //辊筒状态转为中文
            for (JSONObject deviceStatus : deviceStatusList) {
                // Serialises the object as it stands before this put, so the text holds every
                // earlier field but not "status" itself or the "lhdStats" added below; for example
                // {"id":1} becomes {"id":1,"status":"{\"id\":1}"}.
                deviceStatus.put("status", JSON.toJSONString(deviceStatus));
                if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceType)) {
                    List<String> lhdStats = new ArrayList<>();
                    // fastjson returns null for a missing key, so an AGV_R status without
                    // "roller_stat" makes size() throw NullPointerException.
                    JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                    for (int i = 0; i < rollerStats.size(); i++) {
                        JSONObject rollerStat = rollerStats.getJSONObject(i);
                        Integer id = rollerStat.getInteger("id");
                        Integer stat = rollerStat.getInteger("stat");
                        String statMsg = AgvRollerStatEnum.STAT_MAP.get(stat);
                        // With id 2 the message is "辊筒2" followed by the text that STAT_MAP gives
                        // for the stat code; String.format prints a null id or text as "null".
                        String msg = String.format("辊筒%s%s", id, statMsg);
                        lhdStats.add(msg);
                    }
                    // Replaces any existing "lhdStats"; the list keeps the order of the entries in
                    // roller_stat.
                    deviceStatus.put("lhdStats", lhdStats);
                }
            }
        }
        newOutputParamsMap.put("device_type_and_status_map", deviceTypeAndStatusMap);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Stores the record under CMP_NAME and replaces any earlier record with that key.
        deviceChain.getTuskCmpStepMap().put(AddThirdDeviceStatus2HyjalDeviceTypeAndStatusMapCmp.CMP_NAME, newCmpStepMap);
        // Always returns true; failures surface only as exceptions.
        return true;
    }
}
