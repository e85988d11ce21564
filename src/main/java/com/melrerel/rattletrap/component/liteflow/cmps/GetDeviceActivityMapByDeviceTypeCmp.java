/*
 * Builds the map of activities that are executing for one device type named in the chain's input
 * parameters, and records it under CMP_ID in the chain's step map. processIf validates the request
 * data and hands the chain to run on this class's Spring bean. For types that take the AGV branch,
 * executing activities and live status are read for the whole AGV type list. Each device with
 * status can then add activities for its rollers and replace its own entry with the activity from
 * a debug run of the area-activity business. The component always returns true.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.ExecutingPaladinDeviceActivityHelper;
import com.melrerel.rattletrap.core.ExecutingRattletrapDeviceActivityHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.debug.DebugDeviceVo;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 获取使用指定设备类型的活动列表数据
 */
@LiteflowComponent(id = GetDeviceActivityMapByDeviceTypeCmp.CMP_ID, name = GetDeviceActivityMapByDeviceTypeCmp.CMP_NAME)
public class GetDeviceActivityMapByDeviceTypeCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetDeviceActivityMapByDeviceTypeCmp.class);

    /**
     * Used as the LiteFlow component id and as the key of this step in the chain's step map.
     */
    public static final String CMP_ID = "getDeviceActivityMapByDeviceTypeCmp";
    public static final String CMP_NAME = "根据设备类型获取设备活动";

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();

        // 验证请求参数
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run is called on the Spring-managed instance of this class rather than on this, with the
        // request data cast to RattletrapDeviceChain after checkRequestData has accepted it;
        // requireNonNull fails if no such bean exists.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceActivityMapByDeviceTypeCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // LiteFlow框架，组件-输出-参数配置
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // device_type must be present in the input map, because its value is converted with
        // toString before the emptiness check below.
        String deviceType = deviceChain.getInputParamMap().get("device_type").toString();

        if (StringUtil.isEmpty(deviceType)) {
            String msg = String.format("cmpName=%s deviceType is nonexistent", CMP_NAME);
            throw new Exception(msg);
        }

        newInputParamsMap.put("device_type", deviceType);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 所有正在执行的活动
        Map<String, RattletrapDeviceActivity> deviceActivityMap;
        // 设备状态信息
        Map<String, JSONObject> deviceStatusMap = new HashMap<>();

        // AGV设备（兼容了QH设备）
        if ("ROBOT".contains(deviceType)) {
            // This is a substring test on "ROBOT", so a deviceType of "ROBOT" takes this branch
            // and reads activities and status for every type in AGV_DEVICE_LIST, not only the one
            // requested.
            deviceActivityMap = ExecutingPaladinDeviceActivityHelper.getMapExecutingByDeviceType(DeviceTypeEnum.AGV_DEVICE_LIST.toArray(new String[]{}));
            deviceStatusMap = DeviceStatusReqListener.getMap(DeviceTypeEnum.AGV_DEVICE_LIST.toArray(new String[]{}));
        } else {
            // deviceStatusMap stays empty on this branch, so the loop below adds nothing and the
            // executing activities for the type are returned as they are.
            deviceActivityMap = ExecutingRattletrapDeviceActivityHelper.getMapExecuting4Hyjal(deviceType);
        }

        // Each status entry is keyed by device name; roller activities are added first, then the
        // debug run may overwrite the device's own entry.
        for (Map.Entry<String, JSONObject> entry : deviceStatusMap.entrySet()) {

            String deviceName = entry.getKey();
            JSONObject deviceStatus = entry.getValue();

            // 兼容了RGV设备
            if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceStatus.getString("dev_type"))) {
                JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                for (int i = 0; i < rollerStats.size(); i++) {
                    JSONObject rollerStat = rollerStats.getJSONObject(i);
                    Integer id = rollerStat.getInteger("id");
                    // 将RGV设备变成独立的带有货叉活动
                    String rollerName = deviceName + "-lhd-" + id;
                    RattletrapDeviceActivity one = ExecutingRattletrapDeviceActivityHelper.getOne(rollerName, deviceStatus.getString("dev_type"), rollerName);
                    if (null != one) {
                        deviceActivityMap.put(rollerName, one);
                    }
                }
            }

            // 获取活动数据
            RattletrapDeviceChain chainParam = new RattletrapDeviceChain();
            chainParam.setDeviceName(deviceName);
            chainParam.setDeviceType(deviceStatus.getString("dev_type"));

            // A null result means no activity data for this device, which is skipped and keeps
            // whatever entry it already had.
            DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugDeviceAreaActivityBusiness(chainParam);
            if (null == debugDeviceVo) {
                continue;
            }

            for (DebugDeviceVo.Cmp cmp : debugDeviceVo.getCmps()) {

                // Only the step with id "getDeviceActivity" and a non-null activity is used; if
                // several match, the last one wins.
                if (StringUtil.isNotEquals("getDeviceActivity", cmp.getId())) {
                    continue;
                }
                if (null == cmp.getDeviceActivity()) {
                    continue;
                }
                // 更新数据
                deviceActivityMap.put(deviceName, cmp.getDeviceActivity());
            }
        }

        newOutputParamsMap.put("device_activity_map", deviceActivityMap);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        // Always true, so the if-node always takes its true branch.
        return true;
    }
}
