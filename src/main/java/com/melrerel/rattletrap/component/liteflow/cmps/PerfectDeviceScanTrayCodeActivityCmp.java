/*
 * LiteFlow IF node that completes a scan-tray-code device activity for the device chain in the
 * request data and records the step on that chain. processIf checks the request data and runs the
 * Spring-managed bean of this class. run reads the activity request and the task detail, fetches
 * the carrier's JSON through PaladinHelper, and adds lift and height values to it. It wraps that
 * JSON with a no-scan flag as additional info, gets the perfected activity for the SCAN_TRAY_CODE
 * action, and stores one step record in the chain's tusk step map. The node returns true whenever
 * run finishes normally.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.device.enums.DeviceActionEnum;
import com.melrerel.common.task.dto.TaskLotharDetailDto;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Name: PerfectDeviceScanTrayCodeActivityCmp
 * </p>
 * <p>
 * Description: 完善扫托盘码设备活动
 * </p>
 *
 */
@LiteflowComponent(id = PerfectDeviceScanTrayCodeActivityCmp.CMP_NAME, name = "完善扫托盘码设备活动")
public class PerfectDeviceScanTrayCodeActivityCmp extends NodeIfComponent {

    private static final Logger log = LoggerFactory.getLogger(PerfectDeviceScanTrayCodeActivityCmp.class);

    public static final String CMP_NAME = "perfectDeviceScanTrayCodeActivityCmp";

    public static final String CMP_GROUP_NAME = "完善设备活动";

    @Override
    public boolean processIf() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // Calls run on the Spring bean; a null lookup raises a NullPointerException, and the cast
        // expects a RattletrapDeviceChain.
        return Objects.requireNonNull(SpringContextUtil.getBean(PerfectDeviceScanTrayCodeActivityCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public boolean run(RattletrapDeviceChain deviceChain) throws Exception {

        // The insertion-ordered record gets device_name and cmp_group_name first, then the entries
        // added below.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("device_name", deviceChain.getDeviceName());
        newCmpStepMap.put("cmp_group_name", CMP_GROUP_NAME);

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        JSONObject request = RattletrapLiteFlowHelper.getActivityRequest(deviceChain);
        newInputParamsMap.put("activity_request", request);
        // Every line after this reads the detail directly, so it has to be non-null for run to
        // finish.
        TaskLotharDetailDto taskLotharDetailDto = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain);
        newCmpStepMap.put("input_params", newInputParamsMap);
        // The task detail sits at the top level of the record, beside input_params, not inside it.
        newCmpStepMap.put("task_lothar_detail", taskLotharDetailDto);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        // A missing liftBottom becomes 0. For example, null gives 0 and 150 stays 150; noScan
        // below follows the same rule.
        int liftBottom = null == taskLotharDetailDto.getLiftBottom() ? 0 : taskLotharDetailDto.getLiftBottom();
        // doHeight is read without a default, unlike the two fields around it.
        int doHeight = taskLotharDetailDto.getDoHeight();
        int noScan = null == taskLotharDetailDto.getNoScan() ? 0 : taskLotharDetailDto.getNoScan();
        // The carrier id comes from the task detail and selects which carrier to load.
        String trayTempId = RattletrapLiteFlowHelper.getTaskLotharDetailDto(deviceChain).getCarrierId();
        // The carrier JSON is looked up by the chain's tusk service id and the carrier id. It has
        // to be non-null, since fields are written straight into it.
        JSONObject trayInfo = PaladinHelper.getCarrier(RattletrapLiteFlowHelper.getTuskServiceId(deviceChain), trayTempId);
        JSONObject additionalInfo = new JSONObject();
        // Adds liftBottom and doHeight next to the carrier's own fields, in that same returned
        // object.
        trayInfo.put("liftBottom", liftBottom);
        trayInfo.put("doHeight", doHeight);
        // The additional info has the shape {trayInfo: {carrier fields, liftBottom, doHeight},
        // noScan}.
        additionalInfo.put("trayInfo", trayInfo);
        additionalInfo.put("noScan", noScan);

        RattletrapDeviceActivity perfectedActivity = RattletrapLiteFlowHelper.getPerfectedActivity(deviceChain,
                DeviceActionEnum.SCAN_TRAY_CODE.getAction(), additionalInfo);
        // Stores a fastjson JSONObject of the perfected activity's serialized fields.
        newOutputParamsMap.put("device_activity", JSONObject.parseObject(JSONObject.toJSONString(perfectedActivity)));
        newCmpStepMap.put("output_params", newOutputParamsMap);

        // Keyed by CMP_NAME, so a later run on the same chain puts a new record under that key.
        deviceChain.getTuskCmpStepMap().put(CMP_NAME, newCmpStepMap);

        return true;
    }

}
