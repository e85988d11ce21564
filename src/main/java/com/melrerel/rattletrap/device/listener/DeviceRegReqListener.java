/*
 * Holds device registration records in a static in-memory map and drives registration. doReg
 * stamps the request, stores it as a LiteFlow future object and runs "deviceRegChain". It then
 * returns the "device_reg_rsp" produced by the getDeviceRegRspCmp step. getRegRsp builds the reply
 * from a template and validates AGV and charging devices against a remote register endpoint,
 * clearing alarm RD0005 on success or raising it on failure. Keys group all AGV types under
 * "ROBOT:" and all charging types under "CHARGE:", so a lookup with any type of a group reaches
 * the same record.
 */
package com.melrerel.rattletrap.device.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.melrerel.common.alarm.enums.PlatformAlarmEnum;
import com.melrerel.common.core.date.DateUtil;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.okhttp3.util.OkHttpUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DefaultDeviceRegRspConfig;
import com.melrerel.rattletrap.core.DeviceRecordHelper;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.lothar.LotharUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 注册
 */
@Component
public class DeviceRegReqListener implements ChannelAwareMessageListener {
    private static final Logger log = LoggerFactory.getLogger(DeviceRegReqListener.class);

    @Autowired
    private DeviceRecordHelper deviceRecordHelper;

    /**
     * The key is a group prefix from getRealKey4RobotAndCharge plus deviceName; the value is the
     * registration JSON.
     */
    private static final Map<String, JSONObject> DEVICE_REG_MAP = new HashMap<>(1000);

    public String getHost(String deviceName, String deviceType) {
        // This returns "" when no record exists, and whatever getString yields (possibly null)
        // when the record lacks "host".
        String host = "";
        JSONObject deviceReg = this.getOne(deviceName, deviceType);
        if (null != deviceReg) {
            host = deviceReg.getString("host");
        }
        return host;
    }

    @Override
    public void onMessage(Message message, Channel channel) {
        String msg = new String(message.getBody());
        log.info("onMessage: msg={}", msg);
    }

    public JSONObject getOne(String deviceName, String deviceType) {
        return DEVICE_REG_MAP.get(getRealKey4RobotAndCharge(deviceType) + deviceName);
    }

    public JSONObject getChgRegByName(String deviceName) {
        // The method tries each charging type in list order and returns the first record found, or
        // null when none exists.
        for (String deviceTYpe : DeviceTypeEnum.CHARGING_DEVICE_LIST) {
            JSONObject deviceReg = getOne(deviceName, deviceTYpe);
            if (null != deviceReg) {
                return deviceReg;
            }
        }
        return null;
    }

    public void update(JSONObject jsonObject) {
        if (StringUtil.isEmpty(jsonObject.getString("deviceType"))) {
            jsonObject.put("deviceType", "other");
        }
        String deviceType = jsonObject.getString("deviceType");
        // Two devices with the same name in the same group, for example two AGV types, overwrite
        // each other.
        String key = getRealKey4RobotAndCharge(deviceType) + jsonObject.getString("deviceName");
        DEVICE_REG_MAP.put(key, jsonObject);
    }

    @SuppressWarnings("unchecked")
    public Object doReg(JSONObject srcJson, String protocol) throws Exception {
        String deviceName = srcJson.getString("id");
        srcJson.put("protocol", protocol);
        srcJson.put("deviceName", deviceName);
        srcJson.put("time", DateUtil.currentMilli());

        // The type passed here comes from dev_type, or from devType on newer versions; see
        // getDeviceTypeByDeviceReg.
        RattletrapLiteFlowHelper.updateFutureObj(DeviceRegReqListener.getDeviceTypeByDeviceReg(srcJson), deviceName, "device_reg", srcJson);

        RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
        deviceChain.setDeviceName(deviceName);
        deviceChain.getInputParamMap().put("device_reg", srcJson);
        deviceChain.setChainId("deviceRegChain");
        RattletrapLiteFlowHelper.doChain(deviceChain);

        // The chain records per-component results in the step map. A missing getDeviceRegRspCmp
        // entry means no reply was produced, and it is raised as a registration failure.
        Map<String, Object> cmpInfo = (Map<String, Object>) deviceChain.getTuskCmpStepMap().get("getDeviceRegRspCmp");
        if (null == cmpInfo) {
            throw new Exception("注册失败");
        }

        Object outputParams = ((Map<String, Object>) deviceChain.getTuskCmpStepMap().get("getDeviceRegRspCmp")).get("output_params");
        // output_params is round-tripped through JSON to reach "device_reg_rsp", which is null if
        // that key is absent.
        return JSON.parseObject(JSON.toJSONString(outputParams)).getJSONObject("device_reg_rsp");
    }

    public static String getDeviceTypeByDeviceReg(JSONObject deviceReg) {
        String deviceType = deviceReg.getString("dev_type");
        // Sensitive words are replaced before the list checks, so the lists are compared against
        // the cleaned value.
        deviceType = DeviceStatusReqListener.replaceSensitiveWord(deviceType);
        String version = deviceReg.getString("version");
        // Characters 1 to 3 of the version are read as a float: "V4.5.2" gives "4.5", which is
        // 4.5. A null version or one shorter than four characters throws, and non-numeric text
        // throws NumberFormatException.
        float deviceVersion = Float.parseFloat(version.substring(1, 4));
        // AGV and charging devices at or above DEVICE_V45_VERSION take their type from the
        // camel-case "devType" field instead.
        if ((DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType) || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType))
                && deviceVersion >= DeviceStatusReqListener.DEVICE_V45_VERSION) {
            deviceType = deviceReg.getString("devType");
        }
        return deviceType;
    }

    public JSONObject getRegRsp(JSONObject srcJson) {
        // The alarm listener is looked up from the Spring context on each call rather than
        // injected.
        DeviceAlarmReqListener deviceAlarmReqListener = SpringContextUtil.getBean(DeviceAlarmReqListener.class);
        JSONObject rspJson = DefaultDeviceRegRspConfig.tusk();
        rspJson = JsonParseUtil.parse(rspJson, srcJson);

        String deviceName = srcJson.getString("deviceName");
        String deviceType = srcJson.getString("deviceType");

        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            // The map operation URL is added only for AGV types.
            rspJson.put("map_opt_url", LotharUtil.getMapOptUrl());
        }

        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType) || DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            // Validation is a synchronous HTTP call made on every AGV or charging registration.
            HttpResult result = this.checkValidity(srcJson);
            if (ResultEnum.SUCCESS.getCode().equals(result.getCode())) {
                rspJson.put("code", ResultEnum.SUCCESS.getCode());
                rspJson.put("msg", result.getMsg());
                String alarmCode = PlatformAlarmEnum.RD0005.getCode();
                // On success, any RD0005 alarm raised from "rattletrap" for this device is
                // cleared.
                deviceAlarmReqListener.removeDeviceAlarm("rattletrap", deviceName, deviceType, alarmCode);
            } else {
                rspJson.put("code", ResultEnum.ERROR.getCode());
                rspJson.put("msg", result.getMsg());
                String alarmCode = PlatformAlarmEnum.RD0005.getCode();
                String alarmDetail = result.getMsg();
                JSONObject deviceAlarm = deviceAlarmReqListener.createDeviceAlarm(deviceName, deviceType, alarmCode, null, null, alarmDetail);
                deviceAlarmReqListener.updateDeviceAlarm("rattletrap", deviceName, deviceType, deviceAlarm);
                // On failure, an RD0005 alarm is raised with the response text as its detail, and
                // the caller receives no reply.
                return null;
            }
        }

        return rspJson;
    }

    public HttpResult checkValidity(JSONObject srcJson) {
        String path = LotharUtil.getRattletrapUrl("register");
        String response = OkHttpUtil.getInstance(0).doPostJson(path, JSON.toJSONString(srcJson), LotharUtil.getHeaders());
        HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
        // Validation succeeds only when the response parses and its code equals the success code.
        if (null != resultVo && resultVo.getCode().equals(ResultEnum.SUCCESS.getCode())) {
            return HttpResult.success();
        }

        LogUtil.error(srcJson.getString("deviceName"), "[DEVICE_REG][CHECK_VALIDITY]: deviceName={} response={}", srcJson.get("deviceName"), response);

        // The raw response text becomes the error message, which getRegRsp copies into the reply
        // and the alarm detail.
        return HttpResult.error(response);
    }

    public void delete(String deviceName, String deviceType) {
        DEVICE_REG_MAP.remove(getRealKey4RobotAndCharge(deviceType) + deviceName);
    }

    public void deleteAll() {
        DEVICE_REG_MAP.clear();
    }

    public static Map<String, Map<String, JSONObject>> getDeviceTypeAndRegInfoMap() {
        // The records are regrouped by their stored deviceType, so AGV types that share the ROBOT:
        // key prefix appear under their own type here.
        Map<String, Map<String, JSONObject>> deviceTypeAndRegInfoMap = new HashMap<>(10);
        for (Map.Entry<String, JSONObject> entry : DEVICE_REG_MAP.entrySet()) {
            JSONObject deviceReg = entry.getValue();
            String deviceType = deviceReg.getString("deviceType");
            String deviceName = deviceReg.getString("deviceName");
            deviceTypeAndRegInfoMap.computeIfAbsent(deviceType, k -> new HashMap<>(10)).put(deviceName, deviceReg);
        }
        return deviceTypeAndRegInfoMap;
    }

    public static Map<String, JSONObject> getMap(String deviceType) {
        // The filter matches the exact stored deviceType; keys in the result keep their internal
        // "GROUP:name" or "type:name" form.
        return DEVICE_REG_MAP.entrySet().stream().filter(entry -> entry.getValue().getString("deviceType").equals(deviceType)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Robots and charging devices share one key prefix per group, other types use their own type name.
     */
    private static String getRealKey4RobotAndCharge(String deviceType) {
        // AGV membership is checked first, so a type in both lists maps to "ROBOT:"; any other
        // type keeps its own name, so "t1" with device "d1" becomes "t1:d1".
        if (DeviceTypeEnum.AGV_DEVICE_LIST.contains(deviceType)) {
            return "ROBOT" + ":";
        } else if (DeviceTypeEnum.CHARGING_DEVICE_LIST.contains(deviceType)) {
            return "CHARGE" + ":";
        }
        return deviceType + ":";
    }
}
