/*
 * Builds a fresh JSONObject with four entries, id, dev_type, msg_type and hb_seq, each mapped to
 * its own name.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSONObject;

public class DefaultDeviceHeartbeatConfig {

    public static JSONObject tusk() {
        JSONObject tusk = new JSONObject();
        tusk.put("id", "id");
        tusk.put("dev_type", "dev_type");
        tusk.put("msg_type", "msg_type");
        tusk.put("hb_seq", "hb_seq");
        return tusk;
    }
}
