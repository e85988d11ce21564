/*
 * Serves /liteflow endpoints outside the test profile, including one that asks the injected
 * LiteFlow FlowExecutor to reload its rule definitions.
 */
package com.melrerel.rattletrap.controller;

import com.melrerel.common.core.http.HttpResult;
import com.yomahub.liteflow.core.FlowExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/liteflow")
@Profile("!test")
public class LiteFlowController {
    private static final Logger log = LoggerFactory.getLogger(LiteFlowController.class);

    /**
     * Injection is optional, so the application starts even when no FlowExecutor bean exists; the
     * field is then null.
     */
    @Autowired(required = false)
    private FlowExecutor flowExecutor;

    @GetMapping("/start/{chainId}")
    public HttpResult startChain(@RequestParam String deviceName,
                                 @RequestParam String deviceType,
                                 @PathVariable String chainId) throws Exception {
        return HttpResult.success();
    }

    @GetMapping("/reload")
    public HttpResult reload() {
        // reloadRule re-reads the chain rules configured for LiteFlow, and success is returned
        // only after it finishes without throwing.
        flowExecutor.reloadRule();
        return HttpResult.success();
    }
}
