/*
 * Finds the area code and point code configured for a device name and shares them with later
 * components. run reads device_name from the chain's input map. It scans the area list and the
 * data list from MapDeviceConfigHelper separately, then writes area_code and data_code both into
 * this step's output and back into the chain's input map. processIf validates the request data and
 * delegates to run on the Spring bean, and run returns true even when no code is found.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.MapDeviceConfig;
import com.melrerel.rattletrap.config.MapDeviceConfigHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据设备名称获取区域编号、点位编号
 */
@LiteflowComponent(id = GetMapCodeByDeviceNameCmp.CMP_ID, name = GetMapCodeByDeviceNameCmp.CMP_NAME)
public class GetMapCodeByDeviceNameCmp extends NodeIfComponent {

    private final static Logger log = LoggerFactory.getLogger(GetMapCodeByDeviceNameCmp.class);

    public final static String CMP_ID = "getMapCodeByDeviceNameCmp";

    public final static String CMP_NAME = "根据设备名称获取区域编号和点位编号";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        // 获取组件对象的上下文变量
        Object requestData = this.getRequestData();
        // 校验上下文内容是否完整
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 执行当前流程
        return Objects.requireNonNull(SpringContextUtil.getBean(GetMapCodeByDeviceNameCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * @param deviceChain 上下文内容
     * @return 流程是否执行成功
     * @throws Exception 异常
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 保存cmp的日志信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        /*
         * 获取输入参数
         */
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // A missing device_name makes toString() throw NullPointerException before the emptiness
        // check.
        String deviceName = deviceChain.getInputParamMap().get("device_name").toString();
        if (StringUtil.isEmpty(deviceName)) {
            throw new Exception("deviceName is nonexistent");
        }
        newInputParamsMap.put("device_name", deviceName);
        // Both full config lists are recorded as input, so the step entry shows exactly what the
        // lookup searched.
        List<MapDeviceConfig> areaDeviceConfigList = MapDeviceConfigHelper.getAreaDeviceConfigList();
        newInputParamsMap.put("area_device_config_list", areaDeviceConfigList);
        List<MapDeviceConfig> dataDeviceConfigList = MapDeviceConfigHelper.getDataDeviceConfigList();
        newInputParamsMap.put("data_device_config_list", dataDeviceConfigList);
        newCmpStepMap.put("input_params", newInputParamsMap);
        /*
         * 逻辑处理
         */
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Stays "" when no config matches. The break is tested before the comparison, so the first
        // match with a non-empty code wins. For example, [(door1,"Z1"),(door1,"Z2")] gives "Z1",
        // while a match with an empty code lets the scan continue.
        String areaCode = "";
        for (MapDeviceConfig deviceConfig : areaDeviceConfigList) {
            if (StringUtil.isNotEmpty(areaCode)) {
                break;
            }
            if (deviceConfig.getDeviceName().equals(deviceName)) {
                areaCode = deviceConfig.getCode();
            }
        }
        // Same first-non-empty-match rule as the area search, applied to the data list on its own,
        // so the two codes may come from different entries or one may be empty.
        String dataCode = "";
        for (MapDeviceConfig deviceConfig : dataDeviceConfigList) {
            if (StringUtil.isNotEmpty(dataCode)) {
                break;
            }
            if (deviceConfig.getDeviceName().equals(deviceName)) {
                dataCode = deviceConfig.getCode();
            }
        }
        newOutputParamsMap.put("area_code", areaCode);
        newOutputParamsMap.put("data_code", dataCode);
        // Putting the codes into the input map lets later components read area_code and data_code
        // directly, overwriting any values already stored under those keys.
        deviceChain.getInputParamMap().put("area_code", areaCode);
        deviceChain.getInputParamMap().put("data_code", dataCode);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
