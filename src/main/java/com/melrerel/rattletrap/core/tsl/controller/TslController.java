/*
 * Exposes two POST endpoints under /rattletrap/tsl, inactive under the test profile. Each passes
 * the request body to TslService and wraps the returned JSON in a success result, and any service
 * exception propagates out of the handler.
 */
package com.melrerel.rattletrap.core.tsl.controller;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.rattletrap.core.tsl.controller.service.TslService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rattletrap/tsl")
@Profile("!test")
public class TslController {

    private static final Logger log = LoggerFactory.getLogger(TslController.class);

    @Autowired
    private TslService tslService;

    /**
     * Returns the stored definition for the device type, kind and name in the body.
     */
    @PostMapping("/config")
    public HttpResult config(@RequestBody TslParam tslParam) throws Exception {
        JSONObject res = tslService.getConfig(tslParam);
        return HttpResult.success(res);
    }

    /**
     * Returns the in or out payload built from that definition and the body's data source.
     */
    @PostMapping("/parse")
    public HttpResult parse(@RequestBody TslParam tslParam) throws Exception {
        JSONObject res = tslService.parse(tslParam);
        return HttpResult.success(res);
    }
}
