package com.melrerel.rattletrap.core.tsl.controller.service;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.rattletrap.core.tsl.controller.TslParam;

/**
 * parseIn takes an already-resolved config and data source and skips the lookups and checks that
 * parse performs.
 */
public interface TslService {

    /**
     * 获取tsl配置
     * @param tslParam
     * @return
     */
    JSONObject getConfig(TslParam tslParam) throws Exception;

    /**
     * 通过数据源解析tsl
     * @param tslParam
     * @return
     * @throws Exception
     */
    JSONObject parse(TslParam tslParam) throws Exception;

    /**
     * 通过数据源解析in tsl
     * @param tsl tsl配置
     * @param dataSource 数据源
     * @return
     * @throws Exception
     */
    JSONObject parseIn(JSONObject tsl, JSONObject dataSource) throws Exception;
}
