/*
 * Posts the callback record for a finished task step to the callback URL over HTTP, and records
 * the step in the device chain. process checks the LiteFlow request data, then hands the chain to
 * run on the Spring-managed bean of this class. run builds a callback object from the chain and
 * sends it as a JSON POST through HttpSender. It then checks the response's result code. If the
 * send succeeds, a step record with the task id, inputs and a log message is written into the
 * chain's step map under CMP_ID.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.alibaba.fastjson.JSON;
import com.melrerel.common.core.enums.ResultEnum;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.ObjectUtil;
import com.melrerel.common.okhttp3.enums.OkHttpMethodEnum;
import com.melrerel.rattletrap.common.SpringContextUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.component.liteflow.protocol.HttpSender;
import com.melrerel.rattletrap.core.RattletrapDeviceActivity;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.core.RattletrapTaskCallbackPaladin;
import com.melrerel.rattletrap.lothar.LotharUtil;
import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeComponent;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过HTTP回传完成的任务步骤
 *
 */
@LiteflowComponent(id = CallbackFinishedTaskDetailByHttpCmp.CMP_ID, name = CallbackFinishedTaskDetailByHttpCmp.CMP_NAME)
public class CallbackFinishedTaskDetailByHttpCmp extends NodeComponent {

    private static final Logger log = LoggerFactory.getLogger(CallbackFinishedTaskDetailByHttpCmp.class);

    public static final String CMP_ID = "callbackFinishedTaskDetailByHttpCmp";
    public static final String CMP_NAME = "通过HTTP回传任务";

    @Override
    public void process() throws Exception {
        String chainId = this.getChainId();
        Object requestData = this.getRequestData();
        RattletrapLiteFlowHelper.checkRequestData(chainId, requestData);

        // run is called on the bean from the Spring context, not on this instance, and only after
        // checkRequestData has seen the chain id and request data.
        Objects.requireNonNull(SpringContextUtil.getBean(CallbackFinishedTaskDetailByHttpCmp.class))
                .run((RattletrapDeviceChain) requestData);
    }

    public void run(RattletrapDeviceChain deviceChain) throws Exception {
        // Step record for this component: task_id, then input_params, then output_params.
        // LinkedHashMap keeps these keys in the order they are inserted.
        LinkedHashMap<String, Object> newCmpStepMap = new LinkedHashMap<>();
        newCmpStepMap.put("task_id", RattletrapLiteFlowHelper.getTaskId(deviceChain));

        LinkedHashMap<String, Object> newInputParamsMap = new LinkedHashMap<>();
        RattletrapTaskCallbackPaladin taskCallbackPaladin = RattletrapLiteFlowHelper.createTaskCallbackPaladin(deviceChain);
        newInputParamsMap.put("task_callback", taskCallbackPaladin);
        newCmpStepMap.put("input_params", newInputParamsMap);

        LinkedHashMap<String, Object> newOutputParamsMap = new LinkedHashMap<>();
        String taskId = taskCallbackPaladin.getTaskId();
        String taskDetailId = taskCallbackPaladin.getTaskDetailId();
        // The service id from the callback object tells HttpSender which service the activity
        // belongs to.
        Integer tuskServiceId = Integer.valueOf(taskCallbackPaladin.getServiceId());

        /**
         * 通过Http回传任务
         */
        RattletrapDeviceActivity deviceActivity = new RattletrapDeviceActivity();
        deviceActivity.setMethod(OkHttpMethodEnum.POST.getKey());
        // The endpoint comes from LotharUtil under the key "callback". The request body is the
        // whole callback object serialized with fastjson.
        deviceActivity.setUrl(LotharUtil.getPaladinUrl("callback"));
        deviceActivity.setRequest(JSON.toJSONString(taskCallbackPaladin));
        deviceActivity.setName(CallbackFinishedTaskDetailByHttpCmp.CMP_NAME);
        deviceActivity.setServiceId(tuskServiceId);
        deviceActivity.setSource("paladin");

        // Context handed to HttpSender with the request: device, task, task detail and activity
        // name.
        LinkedHashMap<String, Object> logInfoMap = new LinkedHashMap<>();
        logInfoMap.put("device_name", taskCallbackPaladin.getAgvNo());
        logInfoMap.put("task_id", taskId);
        logInfoMap.put("task_detail_id", taskDetailId);
        logInfoMap.put("activity_name", CallbackFinishedTaskDetailByHttpCmp.CMP_NAME);

        // The second argument is passed as null. The raw response string is parsed as an
        // HttpResult just below.
        String response = Objects.requireNonNull(SpringContextUtil.getBean(HttpSender.class))
                .send(deviceActivity, null, logInfoMap);
        HttpResult resultVo = JSON.parseObject(response, HttpResult.class);
        // An empty or unparseable response counts as a failure. The exception carries the task
        // ids, so the step record is never written.
        if (ObjectUtil.isEmpty(resultVo)) {
            String msg = String.format("cmpName=%s taskId=%s taskDetailId=%s resultVo is nonexistent", CallbackFinishedTaskDetailByHttpCmp.CMP_NAME, taskId, taskDetailId);
            throw new Exception(msg);
        }

        // Any code other than ResultEnum.SUCCESS is also raised as an exception, with the full
        // result text in the message.
        if (!ResultEnum.SUCCESS.getCode().equals(resultVo.getCode())) {
            String msg = String.format("cmpName=%s taskId=%s taskDetailId=%s %s", CallbackFinishedTaskDetailByHttpCmp.CMP_NAME, taskId, taskDetailId, resultVo.toString());
            throw new Exception(msg);
        }

        String msg = String.format("cmpName=%s taskId=%s taskDetailId=%s %s", CallbackFinishedTaskDetailByHttpCmp.CMP_NAME, taskId, taskDetailId, JSON.toJSONString(taskCallbackPaladin));
        newOutputParamsMap.put("log_msg", msg);

        newCmpStepMap.put("output_params", newOutputParamsMap);
        // The record is stored only on the success path, under CMP_ID. It replaces any earlier
        // record for this component in the same chain.
        deviceChain.getTuskCmpStepMap().put(CallbackFinishedTaskDetailByHttpCmp.CMP_ID, newCmpStepMap);
    }

}
