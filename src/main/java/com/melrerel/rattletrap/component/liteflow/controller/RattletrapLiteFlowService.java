/*
 * Declares the liteFlow-facing operations on device chains: running a business, an activity, a
 * trigger, an alarm report or an area activity; rendering a chain as an SVG HTTP response; listing
 * a business's input parameter keys; and debug runs that return a DebugDeviceVo. A device is
 * addressed in one of three ways: by a RattletrapDeviceChain, by ip and port strings (with a
 * trigger or alarm name where needed), or by area id and device type.
 */
package com.melrerel.rattletrap.component.liteflow.controller;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.core.RattletrapDeviceChain;
import com.melrerel.rattletrap.debug.DebugDeviceVo;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * liteFlow资源
 */
public interface RattletrapLiteFlowService {

    List<JSONObject> executeBusiness(RattletrapDeviceChain deviceChain) throws Exception;

    ResponseEntity<String> svg(RattletrapDeviceChain deviceChain) throws Exception;

    /**
     * An overload below takes ip, port and trigger strings instead of a chain, and both forms
     * return a list of JSON objects.
     */
    List<JSONObject> executeDeviceTrigger(RattletrapDeviceChain deviceChain) throws Exception;

    List<String> getBusinessInputParamKeys(String businessName) throws Exception;

    DebugDeviceVo debugDeviceAreaActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception;

    DebugDeviceVo debugDeviceActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception;

    DebugDeviceVo debugRobotActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception;

    DebugDeviceVo debugTriggerBusiness(String ip, String port, String trigger) throws Exception;

    DebugDeviceVo debugRobotAreaActivityBusiness(RattletrapDeviceChain deviceChain) throws Exception;

    ResponseEntity<String> svgDeviceActivity(String ip, String port) throws Exception;

    List<JSONObject> executeDeviceActivity(String ip, String port) throws Exception;

    ResponseEntity<String> svgDeviceTrigger(String ip, String port, String trigger) throws Exception;

    List<JSONObject> executeDeviceTrigger(String ip, String port, String trigger) throws Exception;

    ResponseEntity<String> svgAlarmReport(String ip, String port, String alarm) throws Exception;

    List<JSONObject> executeAlarmReport(String ip, String port, String alarm) throws Exception;

    List<JSONObject> executeAreaActivity(Integer areaId, String deviceType) throws Exception;
}
