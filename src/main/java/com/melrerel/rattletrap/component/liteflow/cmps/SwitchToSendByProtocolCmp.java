/*
 * Chooses which protocol-specific send node a LiteFlow SWITCH continues with. processSwitch checks
 * the request data and delegates to run on the Spring bean. run records a step entry and reads the
 * activity protocol that the getDeviceActivityProtocolCmp step stored in the chain. It then
 * translates that protocol through a static protocol-to-node-id table. The returned node id is
 * where the flow routes next, and the same id is recorded as this step's output.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.task.enums.ProtocolTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeSwitchComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@LiteflowComponent(id = "switchToSendByProtocolCmp", name = "切换到对应协议的发送流程")
public class SwitchToSendByProtocolCmp extends NodeSwitchComponent {
    /**
     * 名称
     */
    public static final String CMP_NAME = "switchToSendByProtocolCmp";

    /**
     * 设备活动协议与当前组件名称关系枚举
     */
    public static final Map<String, String> ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP = new HashMap<>();

    static {
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.FINS_TCP.getType(), "sendFinsTcpActivityCmp");
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.HTTP.getType(), "sendHttpActivityCmp");
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.MODBUS_TCP.getType(), "sendModbusTcpActivityCmp");
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.MQTT.getType(), "sendMqttActivityCmp");
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.SIEMENS_S7.getType(), "sendSiemensS7ActivityCmp");
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.TCP.getType(), "sendTcpActivityCmp");
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.UDP.getType(), "sendUdpActivityCmp");
        // IO has no send node of its own and is routed to the UDP send node, exactly like UDP.
        ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.put(ProtocolTypeEnum.IO.getType(), "sendUdpActivityCmp");
    }

    @Override
    public String processSwitch() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(SwitchToSendByProtocolCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public String run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        String protocol = (String) RattletrapLiteFlowHelper.getCmpOutputValue(deviceChain, "getDeviceActivityProtocolCmp", "activity_protocol");
        newInputParamsMap.put("activity_protocol", protocol);
        // An unknown protocol throws here, and so does a missing one, because no null key is ever
        // put in the table. The switch therefore never returns a node id that is absent from the
        // table. The step entry and its input protocol are already recorded when this throws.
        if (!ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.containsKey(protocol)) {
            String msg = String.format("[%s]: chainId=%s deviceName=%s activity's protocol=%s match failed", "DEVICE_CHAIN", deviceChain.getChainId(), deviceChain.getDeviceName(), protocol);
            throw new Exception(msg);
        }

        // Despite its key, this holds the chosen node id rather than the protocol; for example,
        // the UDP type string yields "sendUdpActivityCmp".
        newOutputParamsMap.put("protocol_type", ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.get(protocol));
        return ACTIVITY_PROTOCOL_AND_CMP_NAME_MAP.get(protocol);
    }
}
