/*
 * A Spring bean exposed to LiteFlow scripts as "jsonParamContext", holding a source and a target
 * JSON object, with accessors generated by Lombok.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.script.annotation.ScriptBean;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Data
@Component
@ScriptBean(name = "jsonParamContext")
public class JsonParamContext {

    private static final Logger log = LoggerFactory.getLogger(JsonParamContext.class);
    private JSONObject srcJson;

    private JSONObject targetJson;

}
