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
 * 释放互斥锁
 */
@LiteflowComponent(id = ReleaseExclusionLockCmp.CMP_ID, name = ReleaseExclusionLockCmp.CMP_NAME)
public class ReleaseExclusionLockCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(ReleaseExclusionLockCmp.class);

    public static final String CMP_ID = "releaseExclusionLockCmp";

    public static final String CMP_NAME = "释放互斥锁";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(ReleaseExclusionLockCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    /**
     * Releases the exclusion lock of the area chain's device, and only when
     * getDeviceRelationshipCmp reported exclusion devices.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        // 处理输入参数声明
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        List<String> exclusionDevices = RattletrapLiteFlowHelper.getExclusionDevices(
                deviceChain.getChainId(), "getDeviceRelationshipCmp", deviceChain.getTuskCmpStepMap());
        newInputParamsMap.put("exclusion_devices", exclusionDevices);
        // With no exclusion devices it returns before anything is stored or released, so there is
        // no entry under CMP_ID.
        if (CollectionUtil.isEmpty(exclusionDevices)) {
            return true;
        }
        // The lock belongs to the area chain's device, not to deviceChain's own device.
        RattletrapDeviceChain areaChainParam = (RattletrapDeviceChain) deviceChain.getInputParamMap().get("area_chain_param");
        if (null == areaChainParam) {
            throw new Exception("areaChainParam is nonexistent");
        }
        // Only the string form is recorded, not the chain object.
        newInputParamsMap.put("area_chain_param", areaChainParam.toString());
        String deviceName = areaChainParam.getDeviceName();
        newCmpStepMap.put("input_params", newInputParamsMap);
        // 处理输出参数声明
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // Ownership is read before removal so the record shows whether a lock existed. Removal
        // happens either way.
        boolean hasLockDevice = ExclusionLockHelper.ownLock(deviceName, areaChainParam.getDeviceType());
        newOutputParamsMap.put("own_exclusion_lock", hasLockDevice);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        // Stored before removal, so the record survives if removeLock throws.
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        // 释放互斥锁
        ExclusionLockHelper.removeLock(deviceName, areaChainParam.getDeviceType());
        return true;
    }

}
