/*
 * Exposes a POST endpoint at /goblin/getDeviceInfo that passes the JSON request body to
 * GoblinService and wraps whatever it returns in a success HttpResult. The controller is not
 * registered while the test profile is active.
 */
package com.melrerel.rattletrap.goblin;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.http.HttpResult;
import com.melrerel.rattletrap.goblin.service.GoblinService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/goblin")
@Profile("!test")
public class GoblinController {
    private static final Logger log = LoggerFactory.getLogger(GoblinController.class);
    @Autowired
    private GoblinService goblinService;

    @PostMapping("/getDeviceInfo")
    public HttpResult getDeviceStat(@RequestBody JSONObject request) throws Exception {
        // Exceptions from the service are not caught here and propagate out of the handler.
        Object res = goblinService.getDeviceInfo(request);
        return HttpResult.success(res);
    }
}
