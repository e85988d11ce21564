/*
 * Runs the doAreaActivityChain for every area activity stored in each Paladin client's
 * "paladin:area:activity" hash. Activities are spread round-robin over 4 or 8 groups. The groups
 * run one after another, and the activities within a group run in parallel. Each activity gets its
 * own RattletrapDeviceChain, and its exceptions are logged inside the task. The total time is
 * logged at the end.
 */
package com.melrerel.rattletrap.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.paladin.PaladinHelper;
import com.melrerel.rattletrap.paladin.PaladinLettuceClient;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.flow.LiteflowResponse;
import com.yomahub.liteflow.flow.entity.CmpStep;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceChainRunner {

    private static final Logger log = LoggerFactory.getLogger(DeviceChainRunner.class);
    @Autowired(required = false)
    private FlowExecutor flowExecutor;

    public void run() throws Exception {

        Instant start = Instant.now();


        List<PaladinLettuceClient> paladinLettuceClientList = PaladinHelper.getPaladinLettuceClientList();
        // With no clients the method returns before any work or timing log.
        if (CollectionUtil.isEmpty(paladinLettuceClientList)) {
            return;
        }

        int cores;
        // The group count is not the processor count: 16 processors give 8 groups, and 6
        // processors give 4.
        if (Runtime.getRuntime().availableProcessors() > 8) {
            cores = 8;
        } else {
            cores = 4;
        }

        List<List<JSONObject>> deviceChainGroup = new ArrayList<>(cores);
        for (int i = 0; i < cores; i++) {
            deviceChainGroup.add(new ArrayList<>());
        }

        for (PaladinLettuceClient paladinLettuceClient : paladinLettuceClientList) {
            Map<Object, Object> map = paladinLettuceClient.hmget("paladin:area:activity");
            // The index restarts at 0 for each client. With 4 groups, a client with 6 activities
            // fills the groups 2, 2, 1, 1, and the next client again starts at group 0.
            int index = 0;
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Serializing and reparsing turns whatever the hash value is into a JSONObject.
                String jsonString = JSON.toJSONString(entry.getValue());
                JSONObject srcJson = JSON.parseObject(jsonString);
                deviceChainGroup.get(index).add(srcJson);

                index = (index + 1) % cores;
            }
        }

        // Groups are joined one by one, so only one group's activities are in flight at a time.
        for (List<JSONObject> srcJsonList : deviceChainGroup) {
            if (CollectionUtil.isEmpty(srcJsonList)) {
                continue;
            }

            CompletableFuture<Void> combinedFuture
                    = CompletableFuture.allOf(srcJsonList.stream().map(paladinAreaActivity -> CompletableFuture.runAsync(() -> {
                // Catching inside the task keeps one failing activity from making allOf complete
                // exceptionally and join throw.
                try {

                    RattletrapDeviceChain deviceChain = new RattletrapDeviceChain();
                    log.debug("[AREA_CHAIN][EXECUTE]: areaCode={} paladinAreaActivity={}", paladinAreaActivity.getString("areaCode"), paladinAreaActivity);
                    deviceChain.getInputParamMap().put("paladin_area_activity", paladinAreaActivity);
                    deviceChain.setChainId("doAreaActivityChain");

                    LiteflowResponse liteflowResponse = RattletrapLiteFlowHelper.doChain(deviceChain);

                    Map<String, List<CmpStep>> stepMap = liteflowResponse.getExecuteSteps();
                    List<JSONObject> resList = RattletrapLiteFlowHelper.getResList(stepMap);
                    log.debug("[AREA_CHAIN][EXECUTE]: areaCode={} node={} {}", paladinAreaActivity.getString("areaCode"), resList, deviceChain);

                } catch (Exception e) {
                    LoggerUtil.logError("doAreaChain", e);
                }

            })).toArray(CompletableFuture[]::new));

            // 阻塞，等待子任务完成
            combinedFuture.join();
        }

        Instant end = Instant.now();
        // The logged time spans all groups, including the waits on each join.
        log.info("[TIME_COST][AREA_CHAIN][RUN_ALL]: {}ms", Duration.between(start, end).toMillis());
    }


}
