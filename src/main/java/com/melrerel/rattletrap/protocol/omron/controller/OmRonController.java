/*
 * REST controller under /omRon that maps three POST endpoints onto OmRonCmdHelper. Each endpoint
 * validates the body with its own group, passes ip, port and the whole command to the helper, and
 * wraps the returned map in HttpResult. The write and read endpoints put the map's device_info
 * entry into the success message, then remove it, so it appears in the message but not in the
 * returned data.
 */
package com.melrerel.rattletrap.protocol.omron.controller;

import com.melrerel.common.core.http.HttpResult;
import com.melrerel.rattletrap.protocol.omron.OmRonCmdHelper;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/omRon")
@Profile("!test")
@Slf4j
public class OmRonController {

    @Autowired
    private OmRonCmdHelper omRonCmdHelper;

    @PostMapping("/connect")
    public HttpResult connect(@Validated(OmRonCmd.ConnectValidator.class) @RequestBody OmRonCmd cmd) throws Exception {
        // The helper's map is returned unchanged, with no message.
        Map<String, String> map = omRonCmdHelper.connect(cmd.getIp(), cmd.getPort(), cmd);
        return HttpResult.success(map);
    }

    @PostMapping("/writeSingle")
    public HttpResult write(@Validated(OmRonCmd.WriteValidator.class) @RequestBody OmRonCmd cmd) throws Exception {
        // WriteValidator does not require ip or port, so either can be null here.
        Map<String, String> map = omRonCmdHelper.writeSingleSync(cmd.getIp(), cmd.getPort(), cmd);
        String msg = String.format("[OM_RON][WRITE][SUCCESS]: %s address=%s value=%s", map.get("device_info"),
                cmd.getAddress(), cmd.getValue());
        // Removed only after formatting, because the message above needs it.
        map.remove("device_info");
        return HttpResult.success(msg, map);
    }

    @PostMapping("/read")
    public HttpResult read(@Validated(OmRonCmd.ReadValidator.class) @RequestBody OmRonCmd cmd) throws Exception {
        Map<String, String> map = omRonCmdHelper.readSync(cmd.getIp(), cmd.getPort(), cmd);
        // The value in the message comes from the helper's "value" entry, not from the request.
        String msg = String.format("[OM_RON][READ][SUCCESS]: %s address=%s value=%s", map.get("device_info"),
                cmd.getAddress(), map.get("value"));
        map.remove("device_info");
        return HttpResult.success(msg, map);
    }

}
