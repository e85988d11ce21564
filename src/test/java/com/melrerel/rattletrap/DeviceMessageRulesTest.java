package com.melrerel.rattletrap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.device.listener.DeviceRegReqListener;
import com.melrerel.rattletrap.lothar.RpcUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules that registration, replies and the calls to Lothar rest on.
 */
class DeviceMessageRulesTest {

    /**
     * A DOOR keeps its dev_type even from v4.5.0 with a devType given, so devType is not taken for
     * every dev_type.
     */
    @Test
    void deviceTypeComesFromDevTypeFromVersion45AndFromTheMappedDevTypeBefore() {
        JSONObject v45 = JSON.parseObject("{\"dev_type\":\"AGV\",\"devType\":\"AGV-R\",\"version\":\"v4.5.0\"}");
        JSONObject v44 = JSON.parseObject("{\"dev_type\":\"AGV\",\"devType\":\"AGV-R\",\"version\":\"v4.4.9\"}");
        JSONObject charger = JSON.parseObject("{\"dev_type\":\"CHARGING-PILE\",\"version\":\"v4.0.0\"}");
        JSONObject door = JSON.parseObject("{\"dev_type\":\"DOOR\",\"devType\":\"X\",\"version\":\"v4.5.0\"}");

        assertEquals("AGV-R", DeviceRegReqListener.getDeviceTypeByDeviceReg(v45));
        // One patch below v4.5.0 falls back to the mapping: AGV becomes APR, and devType is
        // ignored.
        assertEquals("APR", DeviceRegReqListener.getDeviceTypeByDeviceReg(v44));
        assertEquals("CSE", DeviceRegReqListener.getDeviceTypeByDeviceReg(charger));
        assertEquals("DOOR", DeviceRegReqListener.getDeviceTypeByDeviceReg(door));
    }

    @Test
    void templateTakesPlainTieredAndJsonPathValuesAndDropsMissingOnes() {
        // Template values are read three ways: a plain key, a dotted path into nested objects, or
        // a JSONPath starting with "$". A key whose value finds nothing is left out, not set to
        // null.
        JSONObject template = JSON.parseObject("{\"id\":\"id\",\"code\":\"request.alarm_code\",\"first\":\"$.list[0]\",\"gone\":\"nothing\"}");
        JSONObject source = JSON.parseObject("{\"id\":\"101\",\"request\":{\"alarm_code\":\"A0102\"},\"list\":[7,8]}");

        JSONObject parsed = JsonParseUtil.parse(template, source);

        assertEquals("101", parsed.getString("id"));
        assertEquals("A0102", parsed.getString("code"));
        assertEquals(7, parsed.getIntValue("first"));
        assertFalse(parsed.containsKey("gone"));
        // "@time_sec" gives a positive number even from an empty source, so it is not read from
        // the source.
        assertTrue(JsonParseUtil.parse(JSON.parseObject("{\"t\":\"@time_sec\"}"), new JSONObject()).getLongValue("t") > 0);
    }

    @Test
    void lotharAndPaladinUrlsAreAlwaysHttps() {
        assertEquals("https://127.0.0.1:7095/rattletrap/register", RpcUtil.getCommonPath("127.0.0.1:7095", "rattletrap", "register"));
        assertEquals("https://127.0.0.1:7096/paladin/syncMerlinAreaStatus/A1/0",
                RpcUtil.getCommonPath("https://127.0.0.1:7096", "/paladin", "/syncMerlinAreaStatus", "A1", 0));
    }
}
