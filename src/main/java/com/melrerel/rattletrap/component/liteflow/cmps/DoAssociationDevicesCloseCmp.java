/*
 * Runs the NOTICE_LEAVE chain of each associated device and reports, as the IF result, whether
 * every one of them finished its activity. processIf checks the request data and calls run on the
 * Spring bean of this component. run reads "area_chain_param" and "association_devices" from the
 * device chain's input map and builds one child RattletrapDeviceChain per device name. It executes
 * each child with the FlowExecutor and folds each child's isActivityFinish into one flag.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.task.constants.PaladinConstant;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.config.DeviceChainConfigHelper;
import com.melrerel.rattletrap.core.DeviceActivityContext;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@LiteflowComponent(id = DoAssociationDevicesCloseCmp.CMP_ID, name = "执行设备组关门")
public class DoAssociationDevicesCloseCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(DoAssociationDevicesCloseCmp.class);

    public static final String CMP_ID = "doAssociationDevicesCloseCmp";

    @Autowired(required = false)
    private FlowExecutor flowExecutor;

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        return Objects.requireNonNull(SpringContextUtil.getBean(DoAssociationDevicesCloseCmp.class)).run((RattletrapDeviceChain) requestData);
    }

    /**
     * Returns true with no step record stored when association_devices is absent; an empty list
     * also yields true, but in that case the record is stored.
     */
    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {
        // tuskCmpStep - Map
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());

        // tuskCmpStep - Map - input_param
        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        // 区域链流程入参
        RattletrapDeviceChain areaChainParam = (RattletrapDeviceChain) deviceChain.getInputParamMap().get("area_chain_param");
        // area_chain_param is required even though only its device type and cmd_seq are passed on
        // to the child chains.
        if (null == areaChainParam) {
            throw new Exception("areaChainParam is nonexistent");
        }
        newInputParamsMap.put("area_chain_param", areaChainParam.toString());

        // 关联设备名
        List<String> associationDevices = (List<String>) deviceChain.getInputParamMap().get("association_devices");
        newInputParamsMap.put("exclusion_devices", associationDevices);
        newCmpStepMap.put("input_params", newInputParamsMap);

        if (null == associationDevices) return true;

        // tuskCmpStep - Map - output_param
        boolean closed = true;
        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();

        for (String deviceName : associationDevices) {
            RattletrapDeviceChain chainParam = new RattletrapDeviceChain();
            Integer areaActivityType = PaladinConstant.MerlinAreaInfoCode.NOTICE_LEAVE;
            // The chain id is looked up by device name and the NOTICE_LEAVE code as a string; one
            // device without a configured chain aborts the loop with an Exception after earlier
            // devices have already been run.
            String chainId = DeviceChainConfigHelper.getChainId(deviceName, String.valueOf(areaActivityType));
            if (StringUtil.isEmpty(chainId)) {
                String msg = String.format("deviceName=%s areaActivityType=%s chainId is nonexistent", deviceName, areaActivityType);
                throw new Exception(msg);
            }

            chainParam.setChainId(chainId);
            chainParam.setDeviceName(deviceName);
            chainParam.setDeviceType(areaChainParam.getDeviceType());
            // Each child chain gets callback=false and the outer area chain's cmd_seq, so all
            // children carry the same command sequence value.
            chainParam.getInputParamMap().put("callback", false);
            chainParam.getInputParamMap().put("cmd_seq", areaChainParam.getInputParamMap().get("cmd_seq"));
            flowExecutor.execute2Resp(chainParam.getChainId(), chainParam, DeviceActivityContext.class);
            // The flag is ANDed after each child has run, so one unfinished device makes the
            // result false: with device A finished and device B not, closed goes true then false.
            // Later devices are still executed.
            closed = chainParam.isActivityFinish() && closed;
        }
        newOutputParamsMap.put("relationship_execute_result", closed);
        newCmpStepMap.put("output_params", newOutputParamsMap);

        deviceChain.getTuskCmpStepMap().put(CMP_ID, newCmpStepMap);
        return closed;
    }
}
