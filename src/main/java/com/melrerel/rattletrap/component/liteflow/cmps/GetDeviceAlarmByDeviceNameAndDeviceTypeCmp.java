/*
 * Collects the alarm entries for one device from up to four lookups and stores them as a single
 * JSON array in the chain's step map; when it returns, the if-node yields true. processIf checks
 * the request data and calls run on the Spring-managed bean of this class. run takes device_name
 * and device_type from the chain's input param map, not from the chain's own fields, and throws if
 * either is empty. It queries the listener bean once without a source and once each for "merlin",
 * "lothar" and "rattletrap". The alarm_info entries of each non-null result are appended in that
 * order and stored as device_alarm_array under CMP_NAME.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.protocol.ws.DefaultHyjalConfig;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;
import lombok.extern.slf4j.Slf4j;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * 根据设备名和设备类型获取设备告警信息
 * <p>
 * 输入参数：
 * device_name  设备名称
 * device_type  设备类型
 * 输出参数：
 * device_alarm_array 设备告警信息JSONArray
 */
@Slf4j
@LiteflowComponent(id = GetDeviceAlarmByDeviceNameAndDeviceTypeCmp.CMP_NAME, name = "根据设备名称和设备类型获取设备告警信息")
public class GetDeviceAlarmByDeviceNameAndDeviceTypeCmp extends NodeIfComponent {

    /**
     * cmp name
     */
    public static final String CMP_NAME = "getDeviceAlarmByDeviceNameAndDeviceTypeCmp";

    /**
     * process
     *
     * @return true / false
     */
    @Override
    public boolean processIf() throws Exception {
        // 当前chain ID
        String chainId = this.getChainId();

        // 每个组件里面有一个this.getRequestData()
        Object requestData = this.getRequestData();

        // 校验数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 调run
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceAlarmByDeviceNameAndDeviceTypeCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain deviceChain
     * @return true / false
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 一, 封装输入输出参数
        // 创建设备活动map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 将设备名称放入设备活动map
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 创建输入参数map
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 二 获取输入参数
        // 从chain中取出设备名称
        String deviceName = Objects.toString(deviceChain.getInputParamMap().get("device_name"), "");
        // Objects.toString turns a missing value into "", so an absent name and an empty one both
        // throw here. Nothing has been stored under CMP_NAME yet, so a failure at this point
        // leaves no step record.
        if (StringUtil.isEmpty(deviceName)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceName is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }

        // 将设备名称放入输入参数map
        newInputParamsMap.put("device_name", deviceName);

        // 从chain中取出设备类型
        String deviceType = Objects.toString(deviceChain.getInputParamMap().get("device_type"), "");
        // The same rule applies to the device type: missing or empty throws before any record is
        // stored.
        if (StringUtil.isEmpty(deviceType)) {
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceType is nonexistent", deviceChain.getChainId());
            throw new Exception(msg);
        }

        // 将设备类型放入输入参数map
        newInputParamsMap.put("device_type", deviceType);

        // 将输入参数放入设备活动map
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 创建输出参数map
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 三 处理逻辑
        // 取出告警信息
        JSONArray deviceAlarmArray = new JSONArray();

        // The bean is looked up by name and cast, so a bean of another type under that name would
        // fail with ClassCastException.
        DeviceAlarmReqListener deviceAlarmReqListener =
                (DeviceAlarmReqListener) SpringContextUtil.getBean("deviceAlarmReqListener");

        // The lookup without a source name comes first, so its alarms lead the array.
        JSONObject deviceAlarmInfo = deviceAlarmReqListener.getOne(deviceName, deviceType);
        deviceAlarmArray = getAlarmInfo(deviceAlarmArray, deviceAlarmInfo);

        // Each source-specific result is appended after the previous ones, giving the order
        // default, merlin, lothar, rattletrap; a null result adds nothing.
        JSONObject merlinAlarmInfo = deviceAlarmReqListener.getOne(deviceName, deviceType, "merlin");
        deviceAlarmArray = getAlarmInfo(deviceAlarmArray, merlinAlarmInfo);

        JSONObject lotharAlarmInfo = deviceAlarmReqListener.getOne(deviceName, deviceType, "lothar");
        deviceAlarmArray = getAlarmInfo(deviceAlarmArray, lotharAlarmInfo);

        JSONObject rattletrapAlarmInfo = deviceAlarmReqListener.getOne(deviceName, deviceType, "rattletrap");
        deviceAlarmArray = getAlarmInfo(deviceAlarmArray, rattletrapAlarmInfo);

        // 四， 赋值输出参数
        // 复制给输出参数map
        newOutputParamsMap.put("device_alarm_array", deviceAlarmArray);
        // When no lookup finds anything, device_alarm_array is an empty array rather than absent.
        // The record is stored only after all four lookups succeed.
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        // 五, 返回true
        return true;
    }

    /**
     * Merges one alarm object into the default alarm template and appends its alarm_info entries
     * to the given array in place. It returns that same array, and leaves it unchanged when alarm
     * is null.
     */
    private static JSONArray getAlarmInfo(JSONArray oldAlarmInfo, JSONObject alarm) {
        if (null != alarm) {
            // 将告警信息合并到默认告警模板
            JSONObject newAlarm = DefaultHyjalConfig.deviceAlarm();
            // JsonParseUtil.parse fills the template with the values from alarm, and the merged
            // result is read back below.
            newAlarm = JsonParseUtil.parse(newAlarm, alarm);
            JSONArray newArray = newAlarm.getJSONArray("alarm_info");
            // The merged object must carry an alarm_info array, since addAll needs a collection to
            // copy from.
            oldAlarmInfo.addAll(newArray);
        }

        return oldAlarmInfo;
    }
}
