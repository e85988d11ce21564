/*
 * Acts as a LiteFlow if-node that lets the chain continue only while the device holds its
 * exclusion lock. run reads the exclusive devices from the step map, looking them up under the
 * getDeviceRelationshipCmp step name, and passes at once when there are none. Otherwise it takes
 * the area chain parameter from the input parameters and asks ExclusionLockHelper whether that
 * device owns the lock. When it does, the lock is refreshed with the current device list; when it
 * does not, the node throws, so the node either returns true or fails.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.ExclusionLockHelper;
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
 * @description  检查互斥锁是否归属自身，归属则通行，不属则拦截
 */
@LiteflowComponent(id = CheckOwnExclusionLockCmp.CMP_ID, name = CheckOwnExclusionLockCmp.CMP_NAME)
public class CheckOwnExclusionLockCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(CheckOwnExclusionLockCmp.class);

    public static final String CMP_ID = "checkOwnExclusionLockCmp";
    public static final String CMP_NAME = "检查互斥锁归属自身";


    // 【节点判断组件的执行逻辑】
    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 执行CheckOwnExclusionLockCmp，检查互斥锁是否归属自身
        boolean ownResult = Objects.requireNonNull(SpringContextUtil.getBean(CheckOwnExclusionLockCmp.class)).run((RattletrapDeviceChain) requestData);
        return ownResult;
    }


    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // 设置组件步骤信息
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<String, Object>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 输入参数
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<String, Object>();
        // The list is read from the step map through the helper, using the fixed step name
        // getDeviceRelationshipCmp.
        List<String> exclusionDevices = RattletrapLiteFlowHelper.getExclusionDevices(deviceChain.getChainId(),
                "getDeviceRelationshipCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("exclusion_devices", exclusionDevices);
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 如果没有互斥设备，则直接放行
        if (CollectionUtil.isEmpty(exclusionDevices)) {
            return true;
        }

        // 输入参数
        RattletrapDeviceChain areaChainParam = (RattletrapDeviceChain) deviceChain.getInputParamMap().get("area_chain_param");
        if (null == areaChainParam) {
            throw new Exception("areaChainParam is nonexistent");
        }
        newInputParamsMap.put("area_chain_param", areaChainParam.toString());

        // 输出参数
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<String, Object>();

        // 判断是否已占有互斥锁
        boolean hasLockDevice = ExclusionLockHelper.ownLock(areaChainParam.getDeviceName(), areaChainParam.getDeviceType());
        newOutputParamsMap.put("own_exclusion_lock", hasLockDevice);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将组件步骤信息添加到流程的步骤集合中
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // 互斥锁归属自身时，更新锁的值
        if (hasLockDevice) {
            // Only the lock owner writes the lock value, here with the current exclusive device
            // list.
            ExclusionLockHelper.updateLock(areaChainParam.getDeviceName(), areaChainParam.getDeviceType(), exclusionDevices);
        }

        // 未占有互斥锁，则拦截等待
        if (!hasLockDevice) {
            // Not owning the lock aborts with an exception marked as a tip instead of returning
            // false, after the step entry has already been recorded.
            throw new Exception("tips: waiting exclusion lock");
        }

        return true;
    }
}
