/*
 * Acts as a LiteFlow SWITCH node whose chosen target is "tag:" followed by the device name of the
 * request's RattletrapDeviceChain. processSwitch rejects any other request data. It then calls
 * getFloorTag on the Spring bean of this component; that method carries the TuskRedissonLock
 * annotation keyed by device name and type.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.redis.redission.TuskRedissonLock;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeSwitchComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiteflowComponent("getActualFloor")
public class GetActualFloorCmp extends NodeSwitchComponent {

    private static final Logger log = LoggerFactory.getLogger(GetActualFloorCmp.class);

    private static final String TAG = "tag:";

    private static final String INVALID_TAG = "tag:invalid";

    @Override
    public String processSwitch() throws Exception {
        try {
            String chainId = this.getChainId();
            Object requestData = this.getRequestData();
            if (!(requestData instanceof RattletrapDeviceChain)) {
                String msg = String.format("chainId=%s, requestData is not instance of DeviceChain", chainId);
                log.warn(msg);
                throw new Exception(msg);
            }
            RattletrapDeviceChain deviceChain = (RattletrapDeviceChain) requestData;

            // The call goes through the bean so the container can apply the annotation on
            // getFloorTag; any exception from here is logged and rethrown unchanged.
            return Objects.requireNonNull(SpringContextUtil.getBean(GetActualFloorCmp.class)).getFloorTag(
                    deviceChain.getDeviceName(),
                    deviceChain.getDeviceType(),
                    deviceChain);

        } catch (Exception e) {
            LoggerUtil.logError("processSwitch", e);
            throw e;
        }
    }

    @TuskRedissonLock(key1 = "#deviceName", key2 = "#deviceType")
    public String getFloorTag(String deviceName, String deviceType, RattletrapDeviceChain deviceChain) throws Exception {
        // For deviceName "lift01" the switch target is "tag:lift01"; deviceType and deviceChain do
        // not affect the result.
        return TAG + deviceName;
    }
}
