/*
 * Exposes three POST endpoints under /plc (connect, single write, read) that validate a TuskPlcCmd
 * body against a per-operation group, hand it with its device name to TuskPlcCmdSender, and turn
 * the returned map into an HttpResult. Each handler treats an empty "error" entry as success and
 * folds "device_info" (and "error" on failure) into the message text. It then strips those keys so
 * the remaining map becomes the response data.
 */
package com.melrerel.rattletrap.device.plc.controller;

import com.melrerel.common.core.http.HttpResult;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.rattletrap.device.plc.TuskPlcCmd;
import com.melrerel.rattletrap.device.plc.service.TuskPlcCmdSender;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is not registered while the "test" profile is active.
 */
@Profile("!test")
@RestController
@RequestMapping("/plc")
public class TuskPlcController {
    private static final Logger log = LoggerFactory.getLogger(TuskPlcController.class);

    @Autowired
    private TuskPlcCmdSender tuskPlcCmdSender;

    @PostMapping("/connect")
    public HttpResult connect(@Validated(value = TuskPlcCmd.HandshakeValidator.class) @RequestBody TuskPlcCmd cmd) throws Exception {
        Map map = tuskPlcCmdSender.doConnection(cmd.getDeviceName(), cmd);
        // A missing or empty "error" value means success; the value is cast to String, so the
        // sender must store text there.
        if (StringUtil.isEmpty((String) map.get("error"))) {
            String msg = String.format("[PLC][CONNECT][SUCCESS]: %s", map.get("device_info"));
            // Removal must follow the format call, so device_info appears in the message but not
            // in the returned data.
            map.remove("device_info");
            return HttpResult.success(msg, map);
        } else {
            String msg = String.format("[PLC][CONNECT][ERROR]: %s %s", map.get("error"), map.get("device_info"));
            map.remove("device_info");
            // Both keys are dropped on failure, leaving only the sender's other entries as error
            // data.
            map.remove("error");
            return HttpResult.error(msg, map);
        }
    }

    @PostMapping("/writeSingle")
    public HttpResult writeSingle(@Validated(value = TuskPlcCmd.WriteValidator.class) @RequestBody TuskPlcCmd cmd) throws Exception {
        Map map = tuskPlcCmdSender.writeSync(cmd.getDeviceName(), cmd);
        if (StringUtil.isEmpty((String) map.get("error"))) {
            // Address and value are echoed from the request rather than the sender's map.
            String msg = String.format("[PLC][WRITE][SUCCESS]: %s address=%s value=%s", map.get("device_info"), cmd.getAddress(), cmd.getValue());
            map.remove("device_info");
            return HttpResult.success(msg, map);
        } else {
            String msg = String.format("[PLC][WRITE][ERROR]: error=%s %s address=%s value=%s",
                    map.get("error"), map.get("device_info"), cmd.getAddress(), cmd.getValue());
            map.remove("device_info");
            map.remove("error");
            return HttpResult.error(msg, map);
        }
    }

    @PostMapping("/read")
    public HttpResult read(@Validated(value = TuskPlcCmd.ReadValidator.class) @RequestBody TuskPlcCmd cmd) throws Exception {
        Map map = tuskPlcCmdSender.readSync(cmd.getDeviceName(), cmd);
        if (StringUtil.isEmpty((String) map.get("error"))) {
            // The read value comes from the map and stays in the returned data, unlike
            // device_info.
            String msg = String.format("[PLC][READ][SUCCESS]: %s address=%s quantityOfCoils=%s value=%s",
                    map.get("device_info"), cmd.getAddress(), cmd.getQuantityOfCoils(), map.get("value"));
            map.remove("device_info");
            return HttpResult.success(msg, map);
        } else {
            String msg = String.format("[PLC][READ][ERROR]: error=%s %s address=%s quantityOfCoils=%s ",
                    map.get("error"), map.get("device_info"), cmd.getAddress(), cmd.getQuantityOfCoils());
            map.remove("device_info");
            map.remove("error");
            return HttpResult.error(msg, map);
        }
    }
}
