/*
 * Loads TSL definition files into a static map keyed by device type, then TSL kind, then file
 * name, and builds JSON payloads from those definitions. initTsl runs once after Spring builds the
 * bean and again on each event whose message is INIT; it reads only the functions folder of each
 * device type in DeviceTypeEnum.AGV_DEVICE_LIST. The lookup methods walk the map level by level
 * and throw naming the missing part. getIn and getOut pass a definition's in or out field list to
 * getJsonByFieldTslArr, which fills a result from defaults and data-source paths, recursing for
 * json and array fields.
 */
package com.melrerel.rattletrap.core.tsl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.io.FileUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.core.util.SystemUtil;
import com.melrerel.common.device.enums.DeviceTypeEnum;
import com.melrerel.common.task.event.Event;
import com.melrerel.common.task.event.EventListener;
import com.melrerel.rattletrap.core.JsonParseUtil;
import com.melrerel.rattletrap.core.tsl.enums.TslTypeEnum;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class TslHelper implements EventListener {

    /**
     * Keys read from a field definition: key names the output field, valueDef holds its type,
     * default and nested specs, and valueRef is a path into the data source.
     */
    private static final String TAG_KEY                 = "key";
    private static final String TAG_IN                  = "in";
    private static final String TAG_OUT                 = "out";
    private static final String TAG_VALUE_DEF           = "valueDef";
    private static final String TAG_VALUE_REF           = "valueRef";
    private static final String TAG_VALUE_DEF_TYPE      = "type";
    private static final String TAG_VALUE_DEF_SPECS     = "specs";
    private static final String TAG_VALUE_DEF_MEMBERS   = "members";
    private static final String TAG_VALUE_DEF_DEFAULT   = "default";
    private static final String TAG_VALUE_DEF_ITEM      = "item";

    /**
     * Static, so shared by all instances: device type, then TSL kind, then file name without
     * extension, then the parsed JSON. Reloads only put entries, so same-named files are replaced
     * and entries whose files are gone remain.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>>> TSL_MAP = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        initTsl();
    }

    @Override
    public void handleEvent(Event event) {
        // Other event messages are ignored; INIT reloads over the existing map.
        if ("INIT".equals(event.getMessage())) {
            initTsl();
        }
    }

    /**
     * 加载tsl物模型
     */
    private void initTsl() {
        // Root of the definition tree: the working directory on Windows and /rattletrap elsewhere.
        // Files for device type X are read from root/doc/tsl/X/ followed by the FUNCTIONS type
        // name.
        String basePath = null;
        if (SystemUtil.isWindows()) {
            basePath = System.getProperty("user.dir");
        } else {
            basePath = "/rattletrap";
        }
        String tslPath = basePath + "/doc/tsl/";

        for (String deviceType : DeviceTypeEnum.AGV_DEVICE_LIST) {
            // 遍历functions
            initFunctions(tslPath, deviceType);
        }
    }

    /**
     * Parses each file under the device type's functions folder and stores it under its name up to
     * the first dot. move.json and move.v2.json both land on key move, and whichever is read last
     * wins.
     */
    private void initFunctions(String tslPath, String deviceType) {
        String path = tslPath + deviceType + "/" + TslTypeEnum.FUNCTIONS.getType();
        List<File> files = FileUtil.loopFiles(path);
        for (File file : files) {
            String name = file.getName();
            String content = FileUtil.readUtf8String(file);
            JSONObject jsonObject = JSON.parseObject(content);
            TSL_MAP.computeIfAbsent(deviceType, k -> new ConcurrentHashMap<>(5))
                    .computeIfAbsent(TslTypeEnum.FUNCTIONS.getType(), k -> new ConcurrentHashMap<>(5))
                    .put(name.split("\\.")[0], jsonObject);
        }
    }

    /**
     * 判断此tsl物模型类型是否存在
     * @param deviceType
     * @param type
     * @return
     * @throws Exception
     */
    public boolean existsType(String deviceType, String type) throws Exception {
        // Both checks produce the same message, and the method never returns false: any absence
        // throws.
        if (!TSL_MAP.containsKey(deviceType)) {
            String msg = String.format("deviceType=%s type=%s is nonexistent", deviceType, type);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).containsKey(type)) {
            String msg = String.format("deviceType=%s type=%s is nonexistent", deviceType, type);
            throw new Exception(msg);
        }

        return true;
    }

    /**
     * 根据功能名获取配置
     * @param name
     * @return
     */
    public JSONObject getFunction(String deviceType, String name) throws Exception {
        // Each level is checked before it is dereferenced, so a gap raises an Exception naming the
        // device type, and at the last level the function, instead of a NullPointerException.
        if (!TSL_MAP.containsKey(deviceType)) {
            String msg = String.format("deviceType=%s functions is nonexistent", deviceType);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).containsKey(TslTypeEnum.FUNCTIONS.getType())) {
            String msg = String.format("deviceType=%s functions is nonexistent", deviceType);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).get(TslTypeEnum.FUNCTIONS.getType()).containsKey(name)) {
            String msg = String.format("deviceType=%s function=%s is nonexistent", deviceType, name);
            throw new Exception(msg);
        }

        return TSL_MAP.get(deviceType).get(TslTypeEnum.FUNCTIONS.getType()).get(name);
    }

    /**
     * 根据属性名获取配置
     * @param name
     * @return
     */
    public JSONObject getProperty(String deviceType, String name) throws Exception {
        // Same three-level walk as getFunction, under the PROPERTIES kind; initTsl itself stores
        // only the functions kind.
        if (!TSL_MAP.containsKey(deviceType)) {
            String msg = String.format("deviceType=%s properties is nonexistent", deviceType);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).containsKey(TslTypeEnum.PROPERTIES.getType())) {
            String msg = String.format("deviceType=%s properties is nonexistent", deviceType);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).get(TslTypeEnum.PROPERTIES.getType()).containsKey(name)) {
            String msg = String.format("deviceType=%s property=%s is nonexistent", deviceType, name);
            throw new Exception(msg);
        }

        return TSL_MAP.get(deviceType).get(TslTypeEnum.PROPERTIES.getType()).get(name);
    }

    /**
     * 根据事件名获取配置
     * @param name
     * @return
     */
    public JSONObject getEvent(String deviceType, String name) throws Exception {
        if (!TSL_MAP.containsKey(deviceType)) {
            String msg = String.format("deviceType=%s events is nonexistent", deviceType);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).containsKey(TslTypeEnum.EVENTS.getType())) {
            String msg = String.format("deviceType=%s events is nonexistent", deviceType);
            throw new Exception(msg);
        }

        if (!TSL_MAP.get(deviceType).get(TslTypeEnum.EVENTS.getType()).containsKey(name)) {
            String msg = String.format("deviceType=%s event=%s is nonexistent", deviceType, name);
            throw new Exception(msg);
        }

        return TSL_MAP.get(deviceType).get(TslTypeEnum.EVENTS.getType()).get(name);
    }

    /**
     * 通过tsl及数据源解析出自定义回复数据
     * @param tsl
     * @param dataSource
     * @return
     */
    public JSONObject getOut(JSONObject tsl, JSONObject dataSource) {
        // A definition with no out list yields null rather than an empty object.
        if (!tsl.containsKey(TAG_OUT)) {
            return null;
        }

        JSONArray fieldTslArr = tsl.getJSONArray(TAG_OUT);
        return getJsonByFieldTslArr(fieldTslArr, dataSource);
    }

    /**
     * 通过tsl及数据源解析出自定义数据
     * @param tsl
     * @param dataSource
     * @return
     */
    public JSONObject getIn(JSONObject tsl, JSONObject dataSource) {
        // Mirrors getOut for the in list; with no in key the result is null.
        if (!tsl.containsKey(TAG_IN)) {
            return null;
        }

        JSONArray fieldTslArr = tsl.getJSONArray(TAG_IN);
        return getJsonByFieldTslArr(fieldTslArr, dataSource);
    }

    /**
     * Builds one object from a list of field definitions in list order, and a later field with the
     * same key overwrites an earlier one. For example, {key: speed, valueDef: {type: integer,
     * default: 5}} with no valueRef gives {speed: 5}. A type the switch does not handle adds
     * nothing.
     */
    private JSONObject getJsonByFieldTslArr(JSONArray fieldTslArr, JSONObject dataSource) {
        JSONObject res = new JSONObject();

        for (int i = 0; i < fieldTslArr.size(); i++) {
            JSONObject fieldTsl = fieldTslArr.getJSONObject(i);

            String key = fieldTsl.getString(TAG_KEY);
            JSONObject valueDef = fieldTsl.getJSONObject(TAG_VALUE_DEF);
            String valueRef = fieldTsl.getString(TAG_VALUE_REF);
            String type = valueDef.getString(TAG_VALUE_DEF_TYPE);
            Object value = valueDef.get(TAG_VALUE_DEF_DEFAULT);
            JSONArray members = null;

            switch (type) {
                case TslDataTypeConstant.STRING:
                    // A valueRef, when present, replaces the default outright. If the path finds
                    // nothing, the key is omitted rather than filled with the default.
                    if (null == value) {
                        value = "";
                    }
                    if (StringUtil.isNotEmpty(valueRef)) {
                        value = JsonParseUtil.findValueByJsonPath(valueRef, dataSource);
                    }
                    if (null == value) {
                        continue;
                    }
                    res.put(key, String.valueOf(value));
                    break;
                // Enum fields copy the default as is; valueRef is not consulted, and a missing
                // default stores null under the key.
                case TslDataTypeConstant.ENUM:
                    res.put(key, value);
                    break;
                case TslDataTypeConstant.INTEGER:
                    if (null == value) {
                        value = 0;
                    }
                    if (StringUtil.isNotEmpty(valueRef)) {
                        value = JsonParseUtil.findValueByJsonPath(valueRef, dataSource);
                    }
                    if (null == value) {
                        continue;
                    }
                    // Converts through the text form, so a source value of "12" or 12 gives 12,
                    // while 1.5 or text beyond int range throws NumberFormatException.
                    res.put(key, Integer.valueOf(String.valueOf(value)));
                    break;
                case TslDataTypeConstant.BOOLEAN:
                    // With neither a default nor a valueRef, 0 becomes the text 0 and
                    // Boolean.valueOf gives false. Only text equal to true, ignoring case, gives
                    // true.
                    if (null == value) {
                        value = 0;
                    }
                    if (StringUtil.isNotEmpty(valueRef)) {
                        value = JsonParseUtil.findValueByJsonPath(valueRef, dataSource);
                    }
                    if (null == value) {
                        continue;
                    }
                    res.put(key, Boolean.valueOf(String.valueOf(value)));
                    break;
                case TslDataTypeConstant.LONG:
                    if (null == value) {
                        value = 0;
                    }
                    if (StringUtil.isNotEmpty(valueRef)) {
                        value = JsonParseUtil.findValueByJsonPath(valueRef, dataSource);
                    }
                    if (null == value) {
                        continue;
                    }
                    // Same text conversion to Long, so 3000000000 is accepted here, whereas the
                    // integer branch would throw.
                    res.put(key, Long.valueOf(String.valueOf(value)));
                    break;
                case TslDataTypeConstant.JSON:
                    // Nested objects recurse with the same data source, so member valueRefs are
                    // resolved from the root rather than relative to this field; specs.members
                    // must be present.
                    JSONObject specs = valueDef.getJSONObject(TAG_VALUE_DEF_SPECS);
                    members = specs.getJSONArray(TAG_VALUE_DEF_MEMBERS);
                    JSONObject json = getJsonByFieldTslArr(members, dataSource);
                    res.put(key, json);
                    break;
                case TslDataTypeConstant.ARRAY:
                    // Without a valueRef, the default serves as the array source; with neither,
                    // the field is skipped.
                    if (StringUtil.isNotEmpty(valueRef)) {
                        value = JsonParseUtil.findValueByJsonPath(valueRef, dataSource);
                    }
                    if (null == value) {
                        continue;
                    }

                    specs = valueDef.getJSONObject(TAG_VALUE_DEF_SPECS);
                    JSONObject item = specs.getJSONObject(TAG_VALUE_DEF_ITEM);
                    String itemType = item.getString(TAG_VALUE_DEF_TYPE);
                    // Only items of type json are expanded. For any other item type, members stays
                    // null and the field is skipped below, after the source has been parsed.
                    if (itemType.equals(TslDataTypeConstant.JSON)) {
                        specs = item.getJSONObject(TAG_VALUE_DEF_SPECS);
                        members = specs.getJSONArray(TAG_VALUE_DEF_MEMBERS);
                    }

                    // The source is reparsed from its text form, so it must render as a JSON array
                    // whose elements are objects.
                    JSONArray valueArr = JSONObject.parseArray(value.toString());

                    int arrSize = valueArr.size();
                    JSONArray resArr = new JSONArray();

                    if (null == members) {
                        continue;
                    }
                    for (int j = 0; j < arrSize; j++) {
                        // Each array element becomes the data source for its members, so item
                        // valueRefs are paths relative to that element, and a two-element source
                        // gives a two-element result.
                        json = getJsonByFieldTslArr(members, valueArr.getJSONObject(j));
                        resArr.add(json);
                    }

                    res.put(key, resArr);
                    break;
            }
        }


        return res;
    }
}
