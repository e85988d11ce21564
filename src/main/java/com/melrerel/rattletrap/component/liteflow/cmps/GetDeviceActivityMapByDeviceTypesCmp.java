/*
 * Builds, for several device types at once, a map from device type to a map of device name to
 * activity, taking the types and their device names from the JSON object "device_type_and_names"
 * in the input parameters. AGV types use the executing activities for that type and add one
 * activity per roller for AGV_R devices that have live status. Charging types are skipped and get
 * no key in the result. Every other type starts from a copy of its executing activities, and
 * devices without one are filled in from debug runs of the area-activity business through
 * getAreaActivity. The result is stored under CMP_ID in the chain's step map, and the component
 * always returns true.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 根据设备类型获取使用指定设备类型的活动数据
 */
@LiteflowComponent(id = GetDeviceActivityMapByDeviceTypesCmp.CMP_ID, name = GetDeviceActivityMapByDeviceTypesCmp.CMP_NAME)
public class GetDeviceActivityMapByDeviceTypesCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(GetDeviceActivityMapByDeviceTypesCmp.class);

    public static final String CMP_ID = "getDeviceActivityMapByDeviceTypesCmp";
    public static final String CMP_NAME = "根据设备类型获取设备活动";

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Override
    public boolean processIf() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();

        // 验证请求参数
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // run is called on the Spring-managed instance of this class after checkRequestData, with
        // the request data cast to RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceActivityMapByDeviceTypesCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // LiteFlow框架，组件-输出-参数配置
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The value must be a JSONObject whose keys are device types and whose values are arrays
        // of device names; any other type fails the cast.
        JSONObject reqJson = (JSONObject) deviceChain.getInputParamMap().get("device_type_and_names");

        if (Objects.isNull(reqJson)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s device_types_and_names is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }

        newInputParamsMap.put("device_type_and_names", reqJson);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 所有正在执行的活动
        Map<String, Map<String, RattletrapDeviceActivity>> deviceTypeAndActivityMap = new HashMap<>(1);

        for (Map.Entry<String, Object> entry : reqJson.entrySet()) {

            String deviceType = entry.getKey();

            // AGV设备（兼容了QH设备）
            if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {

                // Only the executing activities for this one type are read, unlike the single-type
                // component, which reads the whole AGV list.
                Map<String, RattletrapDeviceActivity> deviceActivityMap = ExecutingPaladinDeviceActivityHelper.getMapExecutingByDeviceType(deviceType);

                // On this branch the value must already be a JSONArray, while the other branch
                // re-parses it from its toString form.
                JSONArray jsonArray = (JSONArray) entry.getValue();
                for (int i = 0; i < jsonArray.size(); i++) {

                    String deviceName = jsonArray.getString(i);
                    // 如果当前设备有状态，则存入活动数据当中
                    JSONObject deviceStatus = DeviceStatusReqListener.getOne(deviceName, deviceType);

                    // A device with no live status is skipped, which leaves any executing activity
                    // it has in the map.
                    if (null == deviceStatus) {
                        continue;
                    }

                    // 兼容了RGV设备
                    if (StringUtil.isEquals(DeviceTypeEnum.AGV_R.getValue(), deviceType)) {
                        JSONArray rollerStats = deviceStatus.getJSONArray("roller_stat");
                        // For example device "R1" with roller id 2 is stored as "R1-lhd-2".
                        for (int j = 0; j < rollerStats.size(); j++) {
                            JSONObject rollerStat = rollerStats.getJSONObject(j);
                            Integer id = rollerStat.getInteger("id");
                            // 将RGV设备变成独立的带有货叉活动
                            String rollerName = deviceName + "-lhd-" + id;
                            RattletrapDeviceActivity one = ExecutingRattletrapDeviceActivityHelper.getOne(rollerName, deviceType, rollerName);
                            if (null != one) {
                                deviceActivityMap.put(rollerName, one);
                            }
                        }
                    }
                }
                // The type gets an entry even when its name array is empty, holding just its
                // executing activities.
                deviceTypeAndActivityMap.put(deviceType, deviceActivityMap);

            } else if (DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {

                continue;
            } else {

                Map<String, RattletrapDeviceActivity> mapExecuting4Hyjal = ExecutingRattletrapDeviceActivityHelper.getMapExecuting4Hyjal(deviceType);
                // putAll below writes into this copy, so mapExecuting4Hyjal, which the filter
                // reads, stays unchanged.
                Map<String, RattletrapDeviceActivity> deviceActivityMap = new HashMap<>(mapExecuting4Hyjal);
                List<String> deviceNames = JSONArray.parseArray(entry.getValue().toString(), String.class);
                // Only names with no executing activity are looked up, for example names [A, B, C]
                // with B executing gives [A, C].
                List<String> collect = deviceNames.stream().filter(deviceName -> !mapExecuting4Hyjal.containsKey(deviceName)).collect(Collectors.toList());
                try {
                    // If getAreaActivity throws part way, none of its results are merged, and the
                    // type still gets its executing activities.
                    Map<String, RattletrapDeviceActivity> map = getAreaActivity(deviceType, collect);
                    deviceActivityMap.putAll(map);
                } catch (Exception e) {
                    log.error("getAreaActivity", e);
                }
                deviceTypeAndActivityMap.put(deviceType, deviceActivityMap);
            }
        }

        newOutputParamsMap.put("device_type_and_activity_map", deviceTypeAndActivityMap);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }

    /**
     * Runs the area-activity business for each given device and collects the activity from its
     * "getDeviceActivity" step, keyed by device name; devices with a null result or no such
     * activity are left out.
     */
    private Map<String, RattletrapDeviceActivity> getAreaActivity(String deviceType,
                                                                  List<String> deviceNames) throws Exception {

        Map<String, RattletrapDeviceActivity> map = new HashMap<>();
        for (String deviceName : deviceNames) {
            // 获取活动数据
            RattletrapDeviceChain chainParam = new RattletrapDeviceChain();
            chainParam.setDeviceName(deviceName);
            chainParam.setDeviceType(deviceType);

            DebugDeviceVo debugDeviceVo = rattletrapLiteFlowService.debugDeviceAreaActivityBusiness(chainParam);
            if (null == debugDeviceVo) {
                continue;
            }

            for (DebugDeviceVo.Cmp cmp : debugDeviceVo.getCmps()) {

                if (StringUtil.isNotEquals("getDeviceActivity", cmp.getId())) {
                    continue;
                }
                if (null == cmp.getDeviceActivity()) {
                    continue;
                }
                // 更新数据
                map.put(deviceName, cmp.getDeviceActivity());
            }
        }
        return map;
    }
}
