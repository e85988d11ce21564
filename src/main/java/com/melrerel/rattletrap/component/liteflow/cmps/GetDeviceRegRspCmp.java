/*
 * Builds the registration reply for a device from the device_reg input and, for AGV and charging
 * device types, also registers the device with lothar over REST. process validates the LiteFlow
 * request data and calls run on the Spring bean of this class. run fills the default reply
 * template from the registration and adds the map URL for AGV devices. It then posts the
 * registration; on failure it raises and reports the RD0005 platform alarm and throws, and on
 * success it clears that alarm. The reply is stored as device_reg_rsp in the chain's step map only
 * when every step succeeds.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DefaultDeviceRegRspConfig;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceAlarmReqListener;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取设备注册回复包:
 * AGV设备和充电设备还需要通过rest向lothar注册, 注册失败时上报告警
 */

@SuppressWarnings("all")
@LiteflowComponent(id = GetDeviceRegRspCmp.CMP_ID, name = "获取注册回复包")
public class GetDeviceRegRspCmp extends NodeComponent {
    private static final Logger log = LoggerFactory.getLogger(GetDeviceRegRspCmp.class);

    /**
     * Used as both the component id and the step map key; CMP_NAME is only the display name.
     */
    public static final String CMP_ID = "getDeviceRegRspCmp";

    public static final String CMP_NAME = "获取注册回复包";

    @Override
    public void process() throws Exception {

        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceRegRspCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        //变量步骤Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        //入参
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // The cast needs device_reg to be a fastjson JSONObject; any other type throws
        // ClassCastException before the null check runs.
        JSONObject deviceReg = (JSONObject) deviceChain.getInputParamMap().get("device_reg");

        if (null == deviceReg) {
            String msg = String.format("cmpName=%s deviceName=%s deviceReg is nonexistent", GetDeviceRegRspCmp.CMP_ID, deviceChain.getDeviceName());
            throw new Exception(msg);
        }

        newInputParamsMap.put("device_reg", deviceReg);
        newCmpStepMap.put("input_params", newInputParamsMap);
        //出参
        String deviceName = deviceChain.getDeviceName();
        String deviceType = deviceChain.getDeviceType();
        // The default template and the registration are both handed to JsonParseUtil.parse, and
        // its return value, not the template itself, becomes the reply.
        JSONObject rspJson = DefaultDeviceRegRspConfig.tusk();
        rspJson = JsonParseUtil.parse(rspJson, deviceReg);

        //仓储增加地图的配置信息给设备
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            // Only AGV types receive map_opt_url; charging devices are registered with lothar
            // below but get no map URL.
            rspJson.put("map_opt_url", LotharUtil.getMapOptUrl());
        }

        //将设备注册到lothar
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType) || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            // Device types in neither list skip registration entirely and always get a reply with
            // no lothar call.
            String path = LotharUtil.getRattletrapUrl("register");

            // lothar receives the raw device_reg as JSON, not the reply built above.
            String response = OkHttpUtil.getInstance(0).doPostJson(path, JSON.toJSONString(deviceReg), LotharUtil.getHeaders());

            // A response that parses to null counts as no answer from lothar, and any code other
            // than the success code counts as a failed registration.
            HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
            DeviceAlarmReqListener deviceAlarmReqListener = Objects.requireNonNull(SpringContextUtil.getBean(DeviceAlarmReqListener.class));

            if (null == resultVo || !resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {

                String alarmCode = PlatformAlarmEnum.RD0005.getCode();
                String msg = null == resultVo ? "lothar has no response" : resultVo.getMsg();

                //创建告警，并上报
                JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, alarmCode, null, null, msg);
                // The alarm carries lothar's message and is reported under the rattletrap source
                // with code RD0005, the same source and code the success branch uses to remove it.
                deviceAlarmReqListener.updateDeviceAlarm(
                        "rattletrap", deviceName, deviceType, deviceAlarm
                );
                //核心业务处理错误需要手工抛错，因为http请求处理core组件是成功的
                throw new Exception("注册失败：" + msg);
            } else {
                //清除lothar平台注册失败的告警
                deviceAlarmReqListener.removeDeviceAlarm("rattletrap", deviceName, deviceType, PlatformAlarmEnum.RD0005.getCode());
            }
        }

        // Reached after a successful registration or for device types that need none.
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newOutputParamsMap.put("device_reg_rsp", rspJson);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        //输出当前链路每个组件的入参与出参
        deviceChain.getTuskCmpStepMap().put(GetDeviceRegRspCmp.CMP_ID, newCmpStepMap);
    }
}
