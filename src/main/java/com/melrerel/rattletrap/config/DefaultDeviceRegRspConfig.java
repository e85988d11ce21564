/*
 * Builds a fresh JSONObject mapping id, dev_type and msg_type to their own names, and ntp_date and
 * time_sec to those names prefixed with @.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSONObject;

public class DefaultDeviceRegRspConfig {


    public static JSONObject tusk() {
        JSONObject tusk = new JSONObject();
        tusk.put("id", "id");
        tusk.put("dev_type", "dev_type");
        tusk.put("msg_type", "msg_type");
        tusk.put("ntp_date", "@ntp_date");
        tusk.put("time_sec", "@time_sec");
        return tusk;
    }
}
