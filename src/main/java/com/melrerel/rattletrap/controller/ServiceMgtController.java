/*
 * Serves GET /ping as a liveness check whenever the test profile is not active. It logs each call
 * and returns a success HttpResult with message "success" and data "pong".
 */
package com.melrerel.rattletrap.controller;

import com.melrerel.common.core.http.HttpResult;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/")
@Profile("!test")
public class ServiceMgtController {

    @ResponseBody
    @GetMapping(value = "ping")
    public HttpResult ping() {
        log.info("ping");
        return HttpResult.success("success", "pong");
    }
}
