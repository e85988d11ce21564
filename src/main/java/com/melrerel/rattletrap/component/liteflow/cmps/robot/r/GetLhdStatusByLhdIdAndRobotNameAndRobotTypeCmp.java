/*
 * A LiteFlow if-node that picks the status of one roller, identified by lhd, out of a robot's live
 * status. run requires lhd and robot_name in the input map. It fetches the robot's status by that
 * name and the chain's device type, then takes the element of its roller_stat array at index lhd.
 * The element is recorded under CMP_ID in the step map and written to the input map as lhd_status,
 * together with lhd and robot_name.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.device.listener.DeviceStatusReqListener;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据lhd-ID和robot名称、robot类型获取设备状态
 */
@LiteflowComponent(id = GetLhdStatusByLhdIdAndRobotNameAndRobotTypeCmp.CMP_ID, name = GetLhdStatusByLhdIdAndRobotNameAndRobotTypeCmp.CMP_NAME)
public class GetLhdStatusByLhdIdAndRobotNameAndRobotTypeCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(GetLhdStatusByLhdIdAndRobotNameAndRobotTypeCmp.class);
    /**
     * This shorter id, not the class name, is what chain definitions must reference, and it is
     * also the key of this node's entry in the step map.
     */
    public static final String CMP_ID = "getLhdStatusByLhdIdCmp";
    public static final String CMP_NAME = "获取辊筒状态";
    /**
     * 辊筒的设备状态
     */
    public static final String KEY_LHD_STAT = "roller_stat";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(GetLhdStatusByLhdIdAndRobotNameAndRobotTypeCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        String lhd = (String) deviceChain.getInputParamMap().get("lhd");
        if (StringUtil.isEmpty(lhd)) {
            throw new Exception("lhd is nonexistent");
        }
        newInputParamsMap.put("lhd", lhd);
        String robotName = (String) deviceChain.getInputParamMap().get("robot_name");
        if (StringUtil.isEmpty(robotName)) {
            throw new Exception("robotName is nonexistent");
        }
        newInputParamsMap.put("robot_name", robotName);
        // Unlike the conveyor lookup, this one uses the chain's own device type rather than the
        // general-machine type.
        JSONObject robotStatus = DeviceStatusReqListener.getOne(robotName, deviceChain.getDeviceType());
        if (null == robotStatus) {
            String msg = String.format("deviceName=%s deviceType=%s deviceStatus is nonexistent", robotName, deviceChain.getDeviceType());
            throw new Exception(msg);
        }
        newInputParamsMap.put("robot_status", robotStatus);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // A missing key and a present but empty array are two separate checks that give the same
        // message.
        if (!robotStatus.containsKey(KEY_LHD_STAT)) {
            String msg = String.format("deviceName=%s robotStatus's %s is nonexistent", robotName, KEY_LHD_STAT);
            throw new Exception(msg);
        }
        // The value must be a fastjson JSONArray; any other type throws ClassCastException.
        JSONArray lhdStatusArr = (JSONArray) robotStatus.get(KEY_LHD_STAT);
        if (CollectionUtil.isEmpty(lhdStatusArr)) {
            String msg = String.format("deviceName=%s robotStatus's %s is nonexistent", robotName, KEY_LHD_STAT);
            throw new Exception(msg);
        }

        // lhd must be a decimal integer used as a zero-based index. "0" selects the first roller,
        // and "2" on a two-element array throws IndexOutOfBoundsException. Text that is not a
        // number throws NumberFormatException, and an element that is not a JSON object throws
        // ClassCastException.
        JSONObject lhdStatus = (JSONObject) lhdStatusArr.get(Integer.parseInt(lhd));

        newOutputParamsMap.put("lhd_status", lhdStatus);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);

        // These puts make the selected roller status and the checked inputs available to later
        // nodes in the same chain.
        deviceChain.getInputParamMap().put("lhd_status", lhdStatus);
        deviceChain.getInputParamMap().put("lhd", lhd);
        deviceChain.getInputParamMap().put("robot_name", robotName);
        return true;
    }
}
