/*
 * Resolves a request's device type, kind and name to a stored TSL definition through TslHelper;
 * for parse, it then builds the in or out payload from the request's data source.
 */
package com.melrerel.rattletrap.core.tsl.controller.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.core.tsl.TslHelper;
import com.melrerel.rattletrap.core.tsl.controller.TslParam;
import com.melrerel.rattletrap.core.tsl.controller.service.TslService;
import com.melrerel.rattletrap.core.tsl.enums.TslParamTypeEnum;
import com.melrerel.rattletrap.core.tsl.enums.TslTypeEnum;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TslServiceImpl implements TslService {

    @Autowired
    private TslHelper tslHelper;

    @Override
    public JSONObject getConfig(TslParam tslParam) throws Exception {
        // existsType throws rather than returning false, so its message, not this one, reaches the
        // caller when the device type or kind is absent.
        if (!tslHelper.existsType(tslParam.getDeviceType(), tslParam.getType())) {
            String msg = String.format("tsl=%s is nonexistent", tslParam.getType());
            throw new Exception(msg);
        }

        JSONObject config = null;

        // A kind outside functions, properties and events still passes existsType if stored, and
        // then leaves config null.
        if (TslTypeEnum.FUNCTIONS.getType().equals(tslParam.getType())) {
            config = tslHelper.getFunction(tslParam.getDeviceType(), tslParam.getName());
            if (null == config) {
                String msg = String.format("function=%s is nonexistent", tslParam.getName());
                throw new Exception(msg);
            }
        } else if (TslTypeEnum.PROPERTIES.getType().equals(tslParam.getType())) {
            config = tslHelper.getProperty(tslParam.getDeviceType(), tslParam.getName());
            if (null == config) {
                String msg = String.format("property=%s is nonexistent", tslParam.getName());
                throw new Exception(msg);
            }
        } else if (TslTypeEnum.EVENTS.getType().equals(tslParam.getType())) {
            config = tslHelper.getEvent(tslParam.getDeviceType(), tslParam.getName());
            if (null == config) {
                String msg = String.format("event=%s is nonexistent", tslParam.getName());
                throw new Exception(msg);
            }
        }

        return config;
    }

    @Override
    public JSONObject parse(TslParam tslParam) throws Exception {
        // The data source is checked before the lookup, so a request missing both reports the data
        // source first.
        if (null == tslParam.getDataSource()) {
            throw new Exception("dataSource is nonexistent");
        }

        JSONObject config = getConfig(tslParam);

        // The definition must carry a top-level key equal to paramType; otherwise the error lists
        // the accepted types.
        if (!config.containsKey(tslParam.getParamType())) {
            String msg = String.format("paramType=%s is nonexistent, should be %s", tslParam.getParamType(), TslParamTypeEnum.typeList);
            throw new Exception(msg);
        }

        JSONObject res = null;
        // Serializing and reparsing turns whatever object the request bound as dataSource into a
        // JSONObject for path lookups.
        JSONObject dataSource = JSON.parseObject(JSON.toJSONString(tslParam.getDataSource()));
        // A paramType that the definition contains but that is neither IN nor OUT returns null.
        if (TslParamTypeEnum.IN.getType().equals(tslParam.getParamType())) {
            res = tslHelper.getIn(config, dataSource);
        } else if (TslParamTypeEnum.OUT.getType().equals(tslParam.getParamType())) {
            res = tslHelper.getOut(config, dataSource);
        }

        return res;
    }

    /**
     * Skips all lookup and validation: the caller supplies the definition directly, and one
     * without an in list yields null.
     */
    @Override
    public JSONObject parseIn(JSONObject tsl, JSONObject dataSource) throws Exception {
        return tslHelper.getIn(tsl, dataSource);
    }
}
