/*
 * Declares debug operations on devices: parsing and completion checks on a JsonParamContext,
 * listing debug devices and command steps by device name and capability, forwarding send and
 * receive, and submitting a debug activity request.
 */
package com.melrerel.rattletrap.service;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.controller.DebugActivityRequest;
import com.melrerel.rattletrap.core.JsonParamContext;
import com.melrerel.rattletrap.debug.DebugDeviceVo;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface RattletrapDebugService {
    Object jsonParse(JsonParamContext debugContext);

    boolean complete(JsonParamContext debugContext) throws Exception;

    List<DebugDeviceVo> debugDevice(String deviceName, String capability) throws Exception;

    LinkedList<Map<String, Map<String, Object>>> cmdStep(String deviceName, String capability);

    void forwardSend(String serviceName) throws Exception;

    JSONObject forwardRecv(String deviceName) throws Exception;

    void debugDeviceActivity(DebugActivityRequest request) throws Exception;
}
