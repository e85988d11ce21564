/*
 * A LiteFlow if-node that builds the robot's completed roller command. run reads
 * rattletrap_cmd_seq, lhd, lhd_action and robot_name from the input map, takes the activity
 * request from RattletrapLiteFlowHelper, and attaches a rollInfo array to the first entry of
 * cmd.info. It then picks the pick or drop TSL function from the action and has TslService parse
 * the request as that function's input for the chain's device type. The parsed result becomes the
 * request of a new activity for the robot, which is recorded only in this node's step map output;
 * the input map is left unchanged.
 */
package com.melrerel.rattletrap.component.liteflow.cmps.robot.r;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.tsl.controller.TslParam;
import com.melrerel.rattletrap.core.tsl.controller.service.TslService;
import com.melrerel.rattletrap.core.tsl.enums.TslParamTypeEnum;
import com.melrerel.rattletrap.core.tsl.enums.TslTypeEnum;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完善设备的活动
 */
@LiteflowComponent(id = PerfectRollerRollActivityCmp.CMP_ID, name = PerfectRollerRollActivityCmp.CMP_NAME)
public class PerfectRollerRollActivityCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(PerfectRollerRollActivityCmp.class);
    /**
     * The registered id differs from the class name, and chain definitions and the step map key
     * use this string.
     */
    public static final String CMP_ID = "perfectDeviceRollerRollActivityCmp";
    public static final String CMP_NAME = "完善辊筒滚动设备活动";
    public static final String CMP_GROUP_NAME = "完善设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectRollerRollActivityCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain chain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", chain.getDeviceName());

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        String rattletrapCmdSeq = String.valueOf(chain.getInputParamMap().get("rattletrap_cmd_seq"));
        newInputParamsMap.put("rattletrap_cmd_seq", rattletrapCmdSeq);
        // lhd is not added to input_params; it is used only in the rollInfo entry below.
        String lhd = String.valueOf(chain.getInputParamMap().get("lhd"));
        // input_params is stored by reference, so the entries put into the map after this line
        // still appear in the record.
        newCmpStepMap.put("input_params", newInputParamsMap);
        String lhdAction = String.valueOf(chain.getInputParamMap().get("lhd_action"));
        newInputParamsMap.put("lhd_action", lhdAction);
        String robotName = String.valueOf(chain.getInputParamMap().get("robot_name"));
        newInputParamsMap.put("robot_name", robotName);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(chain);
        // fastjson's getJSONObject returns null when cmd is absent, so a request without cmd fails
        // with NullPointerException on the next line.
        JSONObject cmd = request.getJSONObject("cmd");
        JSONArray info = cmd.getJSONArray("info");
        // Only the first info element gets rollInfo, and an empty or missing info leaves the
        // request unchanged. For example, lhd "1" and sequence "42" add rollInfo
        // [{"lhd":"1","rattletrapCmdSeq":"42"}] to info[0].
        if (CollectionUtil.isNotEmpty(info)) {
            JSONObject json = info.getJSONObject(0);
            JSONObject rollerInfo = new JSONObject();
            rollerInfo.put("lhd", lhd);
            rollerInfo.put("rattletrapCmdSeq", rattletrapCmdSeq);
            JSONArray rollInfoArr = new JSONArray();
            rollInfoArr.add(rollerInfo);
            json.put("rollInfo", rollInfoArr);
        }
        // Writing the array back keeps the edit in the request even when getJSONArray had to build
        // a new array, for example from a stored JSON string.
        request.getJSONObject("cmd").put("info", info);

        // 根据辊筒动作选择TSL功能，解析出完善后的请求
        String functionName;
        // This is the same mapping the conveyor node uses for its direction: ROLLER-PICK maps to
        // the PICK action and ROLLER-DROP maps to the DROP action.
        if ("ROLLER-PICK".equals(lhdAction)) {
            functionName = DeviceActionEnum.PICK.getAction();
        } else if ("ROLLER-DROP".equals(lhdAction)) {
            functionName = DeviceActionEnum.DROP.getAction();
        } else {
            String msg = String.format("lhdAction=%s mismatch", lhdAction);
            throw new Exception(msg);
        }
        // The parameters select the input-parameter definition of the chosen function from the
        // functions section of the device type's TSL, and the request serves as the data source.
        TslParam tslParam = TslParam.builder().deviceType(chain.getDeviceType())
                .type(TslTypeEnum.FUNCTIONS.getType())
                .name(functionName)
                .paramType(TslParamTypeEnum.IN.getType())
                .dataSource(request)
                .build();
        JSONObject res = Objects.requireNonNull(SpringContextUtil.getBean(TslService.class)).parse(tslParam);

        RattletrapDeviceActivity perfectedActivity = new RattletrapDeviceActivity();
        perfectedActivity.setDeviceName(robotName);
        perfectedActivity.setDeviceType(chain.getDeviceType());
        // Only name, type and request are set, so the response and other fields stay at their
        // defaults.
        perfectedActivity.setRequest(JSON.toJSONString(res));
        // Serializing and parsing again stores a plain JSON object rather than the entity in the
        // output record.
        newOutputParamsMap.put("device_activity", JSON.parseObject(JSONObject.toJSONString(perfectedActivity)));

        newCmpStepMap.put("output_params", newOutputParamsMap);
        chain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return true;
    }
}
