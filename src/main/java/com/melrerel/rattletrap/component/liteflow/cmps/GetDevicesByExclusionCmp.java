/*
 * Collects the devices that exclude each other with the current device, based on what
 * getDeviceRelationshipCmp recorded earlier in the step map. run takes no input parameters and
 * records an empty input_params map. It obtains the list through RattletrapLiteFlowHelper and
 * publishes it twice: into the chain's input map as association_devices and into this step's
 * output under CMP_ID. processIf validates the request data and delegates to run on the Spring
 * bean, which returns true unless the helper throws.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取互斥门设备
 */
@LiteflowComponent(id = GetDevicesByExclusionCmp.CMP_ID, name = "获取互斥门设备")
public class GetDevicesByExclusionCmp extends NodeIfComponent {

    private final static Logger log = LoggerFactory.getLogger(GetDevicesByExclusionCmp.class);

    public final static String CMP_ID = "getDevicesByExclusionCmp";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        // 获取组件对象的上下文变量
        Object requestData = this.getRequestData();
        // 校验上下文内容是否完整
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // 执行当前流程
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDevicesByExclusionCmp.class)).run((RattletrapDeviceChain) requestData);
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
        newCmpStepMap.put("input_params", newInputParamsMap);
        /*
         * 逻辑处理
         */
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Reads via the helper using the id getDeviceRelationshipCmp, so that component must
        // already have run in this chain for its entry to exist.
        List<String> exclusionDevices = RattletrapLiteFlowHelper.getExclusionDevices(deviceChain.getChainId(), "getDeviceRelationshipCmp", deviceChain.getTuskCmpStepMap());
        // Writing into the shared input map lets later components read association_devices as an
        // ordinary input parameter, and it replaces any earlier value under that key.
        deviceChain.getInputParamMap().put("association_devices", exclusionDevices);
        newOutputParamsMap.put("association_devices", exclusionDevices);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
