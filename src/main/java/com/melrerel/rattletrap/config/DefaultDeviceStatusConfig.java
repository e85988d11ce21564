/*
 * Static factories that return fresh JSONObject templates for device status messages, each
 * starting from the six shared entries built by getCommon. merlinRobot adds fifteen robot fields,
 * including position, angle, state, cargo, charge and roller fields. merlinChg changes only one
 * shared entry.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSONObject;

public class DefaultDeviceStatusConfig {
    public static JSONObject merlinRobot() {
        JSONObject merlinAgv = new JSONObject();
        merlinAgv.putAll(getCommon());
        merlinAgv.put("x", "x");
        merlinAgv.put("y", "y");
        merlinAgv.put("z", "z");
        merlinAgv.put("theta", "theta");
        merlinAgv.put("agv_stat", "agv_stat");
        merlinAgv.put("task_stat", "task_stat");
        merlinAgv.put("b_in_ele", "b_in_ele");
        merlinAgv.put("cargo", "cargo");
        merlinAgv.put("soc", "soc");
        merlinAgv.put("off_plat", "off_plat");
        merlinAgv.put("shelf_theta", "shelf_theta");
        merlinAgv.put("full_chg", "full_chg");
        merlinAgv.put("cmd_seq", "cmd_seq");
        merlinAgv.put("roller_stat", "roller_stat");
        merlinAgv.put("roller_cargo", "roller_cargo");
        return merlinAgv;
    }

    public static JSONObject merlinChg() {
        JSONObject merlinChg = new JSONObject();
        merlinChg.putAll(getCommon());
        // Because this put comes after putAll, it replaces the common merlin_stat entry with
        // "available".
        merlinChg.put("merlin_stat", "available");
        return merlinChg;
    }

    /**
     * A new object is built on every call, so the entries copied in with putAll are never shared
     * between the templates returned.
     */
    private static JSONObject getCommon() {
        JSONObject common = new JSONObject();
        common.put("id", "id");
        common.put("mapId", "mapId");
        common.put("dev_type", "deviceType");
        common.put("offline", "offline");
        common.put("stat", "stat");
        common.put("merlin_stat", "merlin_stat");
        return common;
    }
}
