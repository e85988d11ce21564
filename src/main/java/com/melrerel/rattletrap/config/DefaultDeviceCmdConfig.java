/*
 * Static factories that return fresh JSONObject templates for command and status messages, each
 * mapping key names to string values. tuskCmd is the only nested one. The others are flat. The two
 * merlinCmdSts variants differ in that the device-status one keeps id and dev_type as they are,
 * while the device-chain one maps them to deviceName and deviceType and leaves out cmd_seq.
 * forwardSend and forwardRecv mirror each other: target_id versus source_id, both mapped to
 * deviceId, send_len versus recv_len, and uart_idx versus time.
 */
package com.melrerel.rattletrap.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DefaultDeviceCmdConfig {

    public static JSONObject tuskCmd() {
        JSONObject tuskCmd = new JSONObject();
        tuskCmd.put("id", "deviceName");
        tuskCmd.put("cmd_seq", "cmd_seq");
        tuskCmd.put("task_pos", "task_pos");
        tuskCmd.put("naviType", "naviType");
        tuskCmd.put("adjust_pos", "adjust_pos");
        tuskCmd.put("naga", "naga");
        // Describes one element of task_list: type maps to action, plus onlyFork, noScan and
        // trayInfo, and its own task_pos object of coordinates and direction fields.
        JSONObject taskPos = new JSONObject();
        taskPos.put("type", "action");
        taskPos.put("only_fork", "onlyFork");
        taskPos.put("no_scan", "noScan");
        taskPos.put("tray_info", "trayInfo");
        JSONObject pos = new JSONObject();
        pos.put("x", "x");
        pos.put("y", "y");
        pos.put("z", "z");
        pos.put("dir", "tDir");
        pos.put("run_dir", "runDir");
        pos.put("path_dir", "pathDir");
        pos.put("curvePts", "curvePts");
        pos.put("switchType", "switchType");
        pos.put("naviType", "naviType");
        taskPos.put("task_pos", pos);
        // array_struct holds that single element template, and ref names the list it pairs with,
        // "merlinDeviceCmdInfoList".
        JSONArray array = new JSONArray();
        array.add(taskPos);
        JSONObject taskList = new JSONObject();
        taskList.put("array_struct", array);
        taskList.put("ref", "merlinDeviceCmdInfoList");
        tuskCmd.put("task_list", taskList);


        return tuskCmd;
    }

    public static JSONObject merlinCmdSts4DeviceStatus() {
        JSONObject merlinCmdSts = new JSONObject();
        merlinCmdSts.put("id", "id");
        merlinCmdSts.put("cmd_seq", "cmd_seq");
        merlinCmdSts.put("dev_type", "dev_type");
        merlinCmdSts.put("sts", "sts");
        return merlinCmdSts;
    }

    public static JSONObject merlinCmdSts4DeviceChain() {
        JSONObject merlinCmdSts = new JSONObject();
        merlinCmdSts.put("id", "deviceName");
        merlinCmdSts.put("dev_type", "deviceType");
        merlinCmdSts.put("sts", "sts");
        return merlinCmdSts;
    }

    public static JSONObject forwardSend() {
        // A JSONObject built with the no-argument constructor does not keep insertion order, so
        // keys may be serialised in a different order from the one they are put in.
        JSONObject cmd = new JSONObject();
        cmd.put("msg_type", "msg_type");
        cmd.put("target_id", "deviceId");
        cmd.put("seq", "seq");
        cmd.put("send_len", "send_len");
        cmd.put("data", "data");
        cmd.put("uart_idx", "uart_idx");
        return cmd;
    }

    public static JSONObject forwardRecv() {
        JSONObject cmd = new JSONObject();
        cmd.put("msg_type", "msg_type");
        cmd.put("source_id", "deviceId");
        cmd.put("seq", "seq");
        cmd.put("recv_len", "recv_len");
        cmd.put("data", "data");
        cmd.put("time", "time");
        return cmd;
    }
}
