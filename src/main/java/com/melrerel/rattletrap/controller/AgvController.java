/*
 * Exposes map and tray-template endpoints under /rattletrap in every profile except test, passing
 * request values straight to AgvService. Most responses are wrapped in HttpResult, but the AGV map
 * download writes to the servlet response instead. Four endpoints carry a Limit annotation with
 * its own key, asking for one permit per second, a timeout of 1 and a busy message. Exceptions
 * from the service propagate to the global handler.
 */
package com.melrerel.rattletrap.controller;

import com.melrerel.common.core.http.HttpResult;
import com.melrerel.rattletrap.component.limit.Limit;
import com.melrerel.rattletrap.service.AgvService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rattletrap")
@Profile("!test")
public class AgvController {

    private static final Logger log = LoggerFactory.getLogger(AgvController.class);
    @Autowired
    private AgvService agvService;

    @ResponseBody
    @GetMapping(value = "/getMap/{z}")
    public HttpResult getMapInfo(@PathVariable(value = "z", required = false) Integer mapZ) throws Exception {
        // Because z is marked not required, binding may yield null; this guard returns an error
        // result before the service is ever called.
        if (null == mapZ) {
            return HttpResult.error("z is null");
        }
        Map map = agvService.getMapInfo(mapZ);
        return HttpResult.success(map);
    }

    @ResponseBody
    @GetMapping(value = "/downloadTopologicalMap")
    @Limit(key = "downloadTopologicalMap", permitsPerSeconds = 1, timeout = 1, msg = "系统繁忙，请重试")
    public HttpResult downloadTopologicalMap(@RequestParam(value = "currentVersion", required = false) Long currentVersion,
                                             @RequestParam(value = "z", required = false) Integer mapZ) throws Exception {
        // Both parameters are optional and passed on unchecked, so the service receives null for
        // any value the request omits.
        Object obj = agvService.downloadTopologicalMap(mapZ, currentVersion);
        // A null result from the service is reported as an error saying the topological map needs
        // no callback, rather than as an empty success.
        if (null == obj) {
            return HttpResult.error("TopologicalMap don't need to callback");
        }
        return HttpResult.success(obj);
    }


    /**
     * The mapping only matches requests whose content-type header is multipart/form-data. The
     * uploaded parts arrive as the list named file, while z and slamHeight stay strings.
     */
    @PostMapping(value = "/updateAgvMap/{z}/{slamHeight}", headers = "content-type=multipart/form-data")
    @Limit(key = "updateAgvMap", permitsPerSeconds = 1, timeout = 1, msg = "系统繁忙，请重试")
    public HttpResult updateAgvMap(@RequestParam(value = "file", required = false) List<MultipartFile> files
            , @PathVariable(value = "z", required = false) String mapZ
            , @PathVariable(value = "slamHeight", required = false) String slamHeight) throws Exception {
        agvService.updateAgvMap(files, mapZ, slamHeight);
        // Success is returned only after the service call completes; any exception it throws goes
        // to the global handler instead.
        return HttpResult.success();
    }

    /**
     * Returns void because the service writes the map download into the HttpServletResponse
     * itself.
     */
    @GetMapping("/downloadAgvMap/{z}")
    @Limit(key = "downloadAgvMap", permitsPerSeconds = 1, timeout = 1, msg = "系统繁忙，请重试")
    public void downloadAgvMap(@RequestParam(value = "currentVersion", required = false) String currentVersion
            , @RequestParam(value = "slamHeight", required = false) String slamHeight
            , @PathVariable(value = "z", required = false) String mapZ
            , HttpServletResponse response) throws Exception {
        log.debug("downloadAgvMap: z={} currentVersion{}", mapZ, currentVersion);
        agvService.downloadAgvMap(currentVersion, response, mapZ, slamHeight);
    }

    @GetMapping("/downloadTrayTemplate")
    @Limit(key = "downloadTrayTemplate", permitsPerSeconds = 1, timeout = 1, msg = "系统繁忙，请重试")
    public HttpResult downloadTrayTemplate(@RequestParam(value = "currentVersion", required = false) String currentVersion) throws Exception {
        // The result is wrapped as success whatever it is, null included, unlike the
        // topological-map endpoint.
        Object obj = agvService.getTrayTemplate(currentVersion);
        return HttpResult.success(obj);
    }
}
