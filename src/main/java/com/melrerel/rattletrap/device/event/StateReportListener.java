/*
 * Reacts to state-report events by running the dealWithMsgChain LiteFlow chain once per configured
 * rule, away from the event thread. The rules come from the init parameter "rules", a JSON string
 * whose "rules" array is parsed again for each event. Each rule, together with the event, goes
 * into a fresh RattletrapDeviceChain input map and is executed through RattletrapLiteFlowService.
 * Other event types are ignored, and the bean is not created under the test profile.
 */
package com.melrerel.rattletrap.device.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.common.task.event.enums.EventTypeEnum;
import com.melrerel.rattletrap.common.RattletrapInitHelper;
import com.melrerel.rattletrap.component.liteflow.controller.RattletrapLiteFlowService;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.threadpool.ThreadPool4StateReport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("!test")
@Component
public class StateReportListener implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(StateReportListener.class);

    @Autowired
    private RattletrapLiteFlowService rattletrapLiteFlowService;

    @Override
    public void handleEvent(Event event) {
        String message = event.getMessage();

        if (!StringUtil.isEquals(EventTypeEnum.STATE_REPORT.getType(), message)) {
            return;
        }

        doStateReport(event);
    }

    /**
     * The work is queued on ThreadPool4StateReport, so handleEvent returns before any chain runs,
     * and the event object is read later from the pool thread.
     */
    private void doStateReport(Event event) {
        //放入线程池异步处理
        ThreadPool4StateReport.getInstance().add(() -> {
            log.trace("[{}]: {}", EventTypeEnum.STATE_REPORT.getType(), event.getData());

            //根据rules构造liteflow chain执行
            Object rulesParam = RattletrapInitHelper.getParam("rules");

            // Without a rules parameter the event is dropped after the trace log.
            if (rulesParam == null) {
                return;
            }

            JSONObject rules = JSONObject.parseObject((String) rulesParam);
            JSONArray rulesList = rules.getJSONArray("rules");

            for (int i = 0; i < rulesList.size(); i++) {
                // Serializing each array element to a JSON string and parsing it back yields a
                // JSONObject, whatever type fastjson gave the element.
                JSONObject rule = JSON.parseObject(JSON.toJSONString(rulesList.get(i)));

                // A new chain per rule keeps one rule's inputs out of the next rule's run.
                RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
                deviceChain.getInputParamMap().put("event", event);
                deviceChain.getInputParamMap().put("rule", rule);
                deviceChain.setChainId("dealWithMsgChain");

                // Failures are logged per rule, so the remaining rules still run.
                try {
                    List<JSONObject> resList4DoDeviceActionChain = rattletrapLiteFlowService.executeBusiness(deviceChain);
                    List<JSONObject> resList = RattletrapLiteFlowHelper.getResList4Log(resList4DoDeviceActionChain);
                    log.debug("chainId={} res={}", deviceChain.getChainId(), JSON.toJSONString(resList));
                } catch (Exception e) {
                    LoggerUtil.logError("dealWithMsgChain", e);
                }
            }
        });
    }
}
