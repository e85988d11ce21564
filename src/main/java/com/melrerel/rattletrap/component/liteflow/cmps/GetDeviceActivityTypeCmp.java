/*
 * Routes a LiteFlow switch node to the next chain, chosen by the device action carried in the
 * current device chain. processSwitch checks the request data with the helper, casts it to
 * RattletrapDeviceChain and passes it to run on the Spring-managed bean of this class. run first
 * stores a step record under "getPaladinDeviceActivityTypeCmp" in the chain's shared step map,
 * holding device_name, input_params and output_params. It then reads the action through the helper
 * and looks it up in the static table filled once at class load. The mapped chain name is written
 * as activity_type and also returned, and an action missing from the table ends the node with an
 * exception instead of a default route.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.device.enums.DeviceMsgTypeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.MerlinDeviceCmdInfo;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeSwitchComponent;
import lombok.extern.slf4j.Slf4j;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 根据设备动作从DEVICE_ACTION_AND_CMP_NAME_MAP中获取设备动作对应的activity_type
 * <p>
 * 输入参数：N/A
 * 输出参数：
 * activity_type 设备活动类型
 */
@Slf4j
@LiteflowComponent(id = GetDeviceActivityTypeCmp.CMP_NAME, name = "获取设备活动类型")
public class GetDeviceActivityTypeCmp extends NodeSwitchComponent {

    /**
     * cmp name
     */
    public static final String CMP_NAME = "getPaladinDeviceActivityTypeCmp";

    /**
     * action and cmpName map
     */
    public static final Map<String, String> DEVICE_ACTION_AND_CMP_NAME_MAP;

    /**
     * Keys for the two roller actions in the table below, kept as constants so other code can
     * match the same strings.
     */
    public static final String ROLLER_PICK_ACTION = "ROLLER-PICK";
    public static final String ROLLER_DROP_ACTION = "ROLLER-DROP";

    static {
        // Lookups are exact, case-sensitive string matches. A put with a key that is already
        // present replaces its value, so if two getters returned the same string, the later entry
        // would decide the route.
        DEVICE_ACTION_AND_CMP_NAME_MAP = new HashMap<>();
        DEVICE_ACTION_AND_CMP_NAME_MAP.put("COMMON", "doDeviceCommonActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.CANCEL.getAction(), "doDeviceCancelActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.CHARGE.getAction(), "doDeviceChargeActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.GET_TRAY.getAction(), "doDeviceGetTrayActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.MOVE.getAction(), "doDeviceMoveActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.PAUSE.getAction(), "doDevicePauseActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.PUT_TRAY.getAction(), "doDevicePutTrayActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.RESUME.getAction(), "doDeviceResumeActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.SCAN_TRAY_CODE.getAction(), "doDeviceScanTrayCodeActivityChain");
        // This key is the device string of the SWITCH_MAP message type rather than an action
        // getter, so the action read from the chain must equal that string to reach the switch-map
        // chain.
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceMsgTypeEnum.SWITCH_MAP.getDevice(), "doDeviceSwitchMapActivityChain");
        // Entering and leaving an elevator both reuse the plain move chain.
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(MerlinDeviceCmdInfo.ActionType.IN_ELEVATOR.getType(), "doDeviceMoveActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(MerlinDeviceCmdInfo.ActionType.OUT_ELEVATOR.getType(), "doDeviceMoveActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(ROLLER_PICK_ACTION, "rollerPickChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(ROLLER_DROP_ACTION, "rollerDropChain");
        // The literal "ROLL" goes to its own chain, separate from ROLLER-PICK and ROLLER-DROP.
        DEVICE_ACTION_AND_CMP_NAME_MAP.put("ROLL", "rollerSubstitutionChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(MerlinDeviceCmdInfo.ActionType.OUT_ELEVATOR.getType(), "doDeviceMoveActivityChain");
        DEVICE_ACTION_AND_CMP_NAME_MAP.put(DeviceActionEnum.ROTATE.getAction(), "doDeviceRotateActivityChain");
    }

    /**
     * process
     *
     * @return 下一个chain名称
     */
    @Override
    public String processSwitch() throws Exception {
        // 当前chain ID
        String chainId = this.getChainId();

        // 每个组件里面有一个this.getRequestData()
        Object requestData = this.getRequestData();

        // 校验数据
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // 根据设备动作从DEVICE_ACTION_AND_CMP_NAME_MAP中获取设备动作对应的activity_type
        return Objects.requireNonNull(SpringContextUtil.getBean(GetDeviceActivityTypeCmp.class)).
                run((RattletrapDeviceChain) requestData);
    }

    /**
     * run
     *
     * @param deviceChain deviceChain
     * @return 设备动作对应的chain名称
     */
    public String run(RattletrapDeviceChain deviceChain) throws Exception {
        // 一, 封装输入输出参数
        // 创建设备活动map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();

        // 将设备名称放入设备活动map
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // 创建输入参数map
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();

        // 将输入参数放入设备活动map
        newCmpStepMap.put("input_params", newInputParamsMap);

        // 创建输出参数map
       LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        // 将输出参数放入设备活动map
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // 将设备活动map放入设备chain
        deviceChain.getTuskCmpStepMap().put("getPaladinDeviceActivityTypeCmp", newCmpStepMap);


        // 二 获取输入参数
        // 取出action放入设备chain map
        String action = RattletrapLiteFlowHelper.getActivityActionByDeviceChain(deviceChain);
        // This input map is already linked into the step record stored in the chain, so the action
        // shows in that record even when the lookup below fails.
        newInputParamsMap.put("activity_action", action);


        // 三 处理逻辑
        // 若没有该action则抛异常
        if (!DEVICE_ACTION_AND_CMP_NAME_MAP.containsKey(action)) {
            // The message carries the chain id, the device name and the unmatched action, for
            // example chainId=c1 deviceName=agv01 action=JUMP.
            String msg = String.format("[DEVICE_CHAIN]: chainId=%s deviceName=%s taskList's action=%s match failed",
                    deviceChain.getChainId(), deviceChain.getDeviceName(), action);
            // No key in the table is null, so a null action also fails here, and there is no
            // fallback chain.
            throw new Exception(msg);
        }

        // 四， 赋值输出参数
        newOutputParamsMap.put("activity_type",
                DEVICE_ACTION_AND_CMP_NAME_MAP.get(action));
        // These calls store the same map objects again, so the record ends with output_params
        // holding activity_type. For example, action "ROLLER-PICK" yields activity_type and a
        // return value of "rollerPickChain".
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put("getPaladinDeviceActivityTypeCmp", newCmpStepMap);


        // 五, 返回下一个注册的CMP
        return DEVICE_ACTION_AND_CMP_NAME_MAP.get(action);
    }
}
