/*
 * Decides whether the chain's area activity is a request to enter an area. run takes
 * paladin_area_activity from the chain's input parameters and throws if it is absent. It records
 * the activity and its areaActivityType in the chain's step map under CMP_ID. It returns true only
 * when that type equals the APPLY_ENTRY mode of LiteFlowChainModeEnum, so processIf picks the IF
 * branch from it.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.task.enums.LiteFlowChainModeEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 检查是否申请进入区域
 */
@LiteflowComponent(id = CheckEntryAreaCmp.CMP_ID, name = CheckEntryAreaCmp.CMP_NAME)
public class CheckEntryAreaCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(CheckEntryAreaCmp.class);

    /**
     * Acts as the LiteFlow id and the step-map key; in this class CMP_NAME only supplies the
     * display name.
     */
    public static final String CMP_ID = "checkEntryAreaCmp";

    public static final String CMP_NAME = "检查是否申请进入区域";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);
        // Delegates to the Spring bean of this class; a missing bean or request data of another
        // type fails before run.
        return Objects.requireNonNull(SpringContextUtil.getBean(CheckEntryAreaCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        JSONObject paladinAreaActivity = (JSONObject) deviceChain.getInputParamMap().get("paladin_area_activity");
        if (null == paladinAreaActivity) {
            // A missing activity aborts the node with an exception instead of choosing either
            // branch.
            throw new Exception("paladinAreaActivity is nonexistent");
        }
        newCmpStepMap.put("paladin_area_activity", paladinAreaActivity);
        Integer areaActivityType = paladinAreaActivity.getInteger("areaActivityType");
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // input_params stays empty here; the activity itself is stored directly on the step entry
        // above.
        newCmpStepMap.put("input_params", newInputParamsMap);
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        newOutputParamsMap.put("area_activity_type", areaActivityType);
        newCmpStepMap.put("output_params", newOutputParamsMap);
        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        // Any type other than the APPLY_ENTRY mode, including a missing areaActivityType, gives
        // false and so takes the false branch.
        return LiteFlowChainModeEnum.APPLY_ENTRY.getMode().equals(areaActivityType);
    }
}
