/*
 * Declares one operation that builds a device information snapshot from a JSON request.
 */
package com.melrerel.rattletrap.goblin.service;

import com.alibaba.fastjson.JSONObject;

public interface GoblinService {
    Object getDeviceInfo(JSONObject request);
}
