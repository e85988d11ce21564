/*
 * Builds and checks JSON against templates whose string values are lookup paths into a source
 * object. Every path goes through findStrValue, which picks one of three lookups: a JsonPath query
 * for keys starting with "$.", a walk through nested keys for keys containing ".", or a single-key
 * lookup with variable aliases. parse(targetJson, srcJson) copies a template and replaces each
 * path with its source value, turning objects that carry array_struct into arrays built per source
 * element, and then strips null fields. complete joins match conditions into one Aviator boolean
 * expression and evaluates it against values found the same way. The other parse runs Aviator
 * expressions directly, and valueToInt reads decimal or "0x" hex integers.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * json辅助工具
 *
 **/
public class JsonParseUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonParseUtil.class);
    public static final String EXP_AND = "&&";
    public static final String STRING_TRUE = "true";
    public static final String BYTES = "bytes";
    public static final String HEX = "0x";
    public static final String PARSE = "parse";
    /**
     * A response value equal to this wildcard is skipped by complete and adds no condition.
     */
    public static final String EVERYTHING = "*";
    /**
     * A lookup key containing this separator is split on it and walked through nested objects,
     * e.g. "a.b" reads srcJson.a.b.
     */
    public static final String TAG_TIER = ".";
    /**
     * A lookup key starting with this prefix is evaluated as a JsonPath query against the whole
     * source object.
     */
    public static final String TAG_JSON_PATH = "$.";
    /**
     * A template object holding this key is replaced by an array built from the source array named
     * under REF.
     */
    public static final String ARRAY_STRUCT = "array_struct";
    public static final String REF = "ref";

    public static final String STATUS = "status";

    public static final String REGISTERS = "registers";

    /**
     * Separator between the key and the quoted value in the cmd_seq condition read by complete.
     */
    public static final String EQUALS_SIGN = "==";
    public static final String CHAR = "char";
    public static final String EXP_AT = "@";

    /**
     * 通过aviator表达式判断rspJson是否在srcJson的范围内
     *
     * @param srcJson aviator中的env环境
     * @param rspJson aviator中的表达式
     * @return 是否完全匹配
     * @throws Exception key对于的value为null
     */
    public static boolean complete(JSONObject srcJson, JSONObject rspJson) throws Exception {
        // Starting with "true" lets every condition be added as "&&" plus a clause, and an rspJson
        // holding only wildcards or cmd_seq evaluates to true.
        StringBuilder expression = new StringBuilder(STRING_TRUE);
        Map<String, Object> env = new HashMap<>();
        String rsp_cmd_seq = "";
        for (Entry<String, Object> entry : rspJson.entrySet()) {
            // Every rspJson value must be a String; any other type fails this cast with
            // ClassCastException.
            String value = (String) entry.getValue();
            if (entry.getKey().equals("cmd_seq")) {
                // cmd_seq is compared as text after evaluation instead of inside Aviator:
                // "cmd_seq=='12'" splits to "'12'" and loses the quotes, giving "12"; a value
                // without "==" has no second part and throws ArrayIndexOutOfBoundsException.
                rsp_cmd_seq = value.split(EQUALS_SIGN)[1].replace("'", "");
            } else if (EVERYTHING.equals(value)) {
                // 通配符不参与匹配
            } else {
                // A value that already names its key, such as "status>1&&status<5", is a full
                // clause; otherwise it is a suffix such as "=='ok'" and the key is put in front,
                // giving "&&status=='ok'".
                if (value.contains(entry.getKey())) {
                    expression.append(EXP_AND).append(value);
                } else {
                    expression.append(EXP_AND).append(entry.getKey()).append(value);
                }
                // Each key used in the expression needs a source value under the same name in env;
                // a missing or null value aborts with an exception instead of leaving Aviator with
                // an unbound variable.
                Object statusValue = findStrValue(entry.getKey(), srcJson);
                if (null == statusValue) {
                    String msg = String.format("not found key=%s's value", entry.getKey());
                    throw new Exception(msg);
                }
                env.put(entry.getKey(), statusValue);
            }

        }
        // The second argument caches the compiled expression by its text, so repeated calls with
        // the same rspJson reuse it.
        Expression compiledExp = AviatorEvaluator.compile(expression.toString(), true);
        if (StringUtil.isNotEmpty(rsp_cmd_seq)) {
            // Both checks must hold: the expression result and an exact string match with
            // srcJson's cmd_seq.
            return (boolean) compiledExp.execute(env) && rsp_cmd_seq.equals(srcJson.getString("cmd_seq"));
        }
        return (boolean) compiledExp.execute(env);
    }

    /**
     * 检验分析Json
     *
     * @param jsonArray 需要检验分析Json
     * @param srcJson   源Json
     * @param env       从中寻找对应的值
     */
    private static void completeJsonArray(JSONArray jsonArray, JSONObject srcJson, Map<String, Object> env) {
        for (int i = 0; i < jsonArray.size(); i++) {
            Object obj = jsonArray.get(i);
            if (obj instanceof JSONArray) {
                completeJsonArray((JSONArray) obj, srcJson, env);
            } else if (obj instanceof JSONObject) {
                completeJson((JSONObject) obj, srcJson, env);
            }
        }
    }

    /**
     * 检验分析Json
     *
     * @param json    需要检验分析Json
     * @param srcJson 源Json
     * @param env     从中寻找对应的值
     */
    private static void completeJson(JSONObject json, JSONObject srcJson, Map<String, Object> env) {
        for (Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = findStrValue(key, srcJson);
            env.put(key, value);
        }
    }

    /**
     * 通过aviator程序解析字段值
     *
     * @param targetJson 被解析json
     * @param env        解析环境
     * @return 被解析的值
     */
    public static JSONObject parse(JSONObject targetJson, Map<String, Object> env) {
        JSONObject res = new JSONObject();
        for (Entry<String, Object> entry : targetJson.entrySet()) {
            String exp = (String) entry.getValue();
            // Each template value is an Aviator expression evaluated against env with caching; its
            // result, of whatever type, becomes the value under the same key, and a non-string
            // template value fails the cast.
            res.put(entry.getKey(), AviatorEvaluator.execute(exp, env, true));
        }
        return res;
    }

    /**
     * 按模板从源json中取值生成新的json
     *
     * @param targetJson 模板json
     * @param srcJson    源json
     * @return 源json转为 JSONObject
     */
    public static JSONObject parse(JSONObject targetJson, JSONObject srcJson) {
        // Only the top level is copied, into an insertion-ordered map; nested objects and arrays
        // of targetJson are filled in place, so after the call they hold source values rather than
        // paths.
        JSONObject res = new JSONObject(new LinkedHashMap<>());
        res.putAll(targetJson);
        for (Map.Entry<String, Object> entry : res.entrySet()) {
            Object targetKey = entry.getValue();
            // Arrays and nested objects are filled recursively, string values are paths replaced
            // by what findStrValue returns, and values of other types stay as they are.
            if (targetKey instanceof JSONArray) {
                setJsonArrayValue((JSONArray) targetKey, srcJson);
            } else if (targetKey instanceof JSONObject) {
                // The entry is passed so that an object carrying array_struct can be swapped for a
                // new array; this is the only place array_struct is recognized, so it works only
                // for objects directly under the template root.
                setJsonValue((JSONObject) targetKey, srcJson, entry);
            } else if (targetKey instanceof String) {
                Object value = findStrValue((String) targetKey, srcJson);
                entry.setValue(value);
            }
        }
        // Paths that found nothing left nulls; they are removed here, also inside nested objects
        // and arrays.
        res = filterNullField(res);
        return res;
    }

    /**
     * 查找String字段在srcJson中的值
     *
     * @param targetKey 被查找的对象
     * @param jsonObject   源JSONObject
     * @return 源json中对应的值
     */
    private static Object findStrValue(String targetKey, JSONObject jsonObject) {
        // Order matters: "$.a.b" also contains "." but must go to JsonPath, so the prefix test
        // comes first.
        if (targetKey.startsWith(TAG_JSON_PATH)) {
            return findValueByJsonPath(targetKey, jsonObject);
        } else if (targetKey.contains(TAG_TIER)) {
            String[] tiers = targetKey.split("\\.");
            return findTierValue(tiers, jsonObject, 0);
        } else {
            return findSimpleStrValue(targetKey, jsonObject);
        }
    }

    /**
     * 根据JsonPath查找Json对应key对应的值
     *
     * @param targetKey  JsonPath
     * @param jsonObject Json对象
     * @return JsonPath对应的值
     */
    public static Object findValueByJsonPath(String targetKey, JSONObject jsonObject) {
        Object value;
        try {
            // Any failure of the query, such as a missing path or bad syntax, is logged at trace
            // level and yields null.
            value = JsonPath.read(jsonObject, targetKey, new Predicate[0]);
        } catch (Exception e) {
            log.trace("findValueByJsonPath", e);
            return null;
        }
        // Definite paths return the value itself, while queries with filters or wildcards return a
        // list. Only the first element of such a list is kept, after a JSON round trip turns its
        // elements into fastjson types, and an empty list gives null.
        if (value instanceof ArrayList) {
            JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(value));
            return CollectionUtil.isEmpty(jsonArray) ? null : jsonArray.get(0);
        }
        return value;
    }

    /**
     * 设置json对象中key对应的vlaue
     *
     * @param targetJson 被设置的json对象
     * @param srcJson    源json对象
     * @param entry      json对象中的key-value
     */
    private static void setJsonValue(JSONObject targetJson, JSONObject srcJson, Map.Entry<String, Object> entry) {
        // The array_struct object is replaced in the parent entry by the built array, or by null
        // when the source has none; other objects keep their identity and have their string values
        // replaced in place.
        if (targetJson.containsKey(ARRAY_STRUCT)) {
            Object value = findJsonArrayValue(targetJson, srcJson);
            entry.setValue(value);
        } else {
            setJsonValue(targetJson, srcJson);
        }
    }

    /**
     * 设置json对象中key对应的vlaue
     *
     * @param targetJson 被设置的json对象
     * @param srcJson    源json对象
     */
    private static void setJsonValue(JSONObject targetJson, JSONObject srcJson) {
        setValue(targetJson.entrySet(), srcJson);
    }

    /**
     * 设置json对象中key对应的vlaue
     *
     * @param entries 被设置的entry
     * @param srcJson 源json对象
     */
    private static void setValue(Set<Map.Entry<String, Object>> entries, JSONObject srcJson) {
        for (Map.Entry<String, Object> entry : entries) {
            convert(srcJson, entry);
        }
    }

    /**
     * 设置json对象中key对应的vlaue
     *
     * @param srcJson 源json对象
     * @param entry   被设置的entry
     */
    private static void convert(JSONObject srcJson, Map.Entry<String, Object> entry) {
        // Unlike the entry-taking setJsonValue, nested objects here are never checked for
        // array_struct.
        Object targetKey = entry.getValue();
        if (targetKey instanceof JSONArray) {
            setJsonArrayValue((JSONArray) targetKey, srcJson);
        } else if (targetKey instanceof JSONObject) {
            setJsonValue((JSONObject) targetKey, srcJson);
        } else if (targetKey instanceof String) {
            entry.setValue(findStrValue((String) targetKey, srcJson));
        }
    }

    /**
     * 清洗json数组结构
     *
     * @param targetJson 模板
     * @param srcJson    源json对象
     * @return 被修改的JSONArray
     */
    private static JSONArray findJsonArrayValue(JSONObject targetJson, JSONObject srcJson) {
        JSONArray array = null;
        // REF names the source array through any path form findStrValue accepts; a null result
        // makes the whole field null, which filterNullField later drops.
        String ref = (String) targetJson.get(REF);
        Object srcValue = findStrValue(ref, srcJson);
        if (null == srcValue) {
            return null;
        }
        JSONArray srcArray;
        // The source may be JSON array text, which is parsed, or an array already, which is
        // cloned; any other type fails the cast.
        if (srcValue instanceof String) {
            srcArray = JSONArray.parseArray((String) srcValue);
        } else {
            srcArray = ((JSONArray) srcValue).clone();
        }
        Object struct = targetJson.get(ARRAY_STRUCT);
        // Only the first element of array_struct is used as the element template, and it must be
        // an object; otherwise the method returns null.
        if (struct instanceof JSONArray) {
            Object template = ((JSONArray) struct).get(0);
            if (template instanceof JSONObject) {
                array = new JSONArray();
                for (int i = 0; i < srcArray.size(); i++) {
                    // Each source element must be an object and is read with the template's paths
                    // relative to that element. A fresh template copy is made per element because
                    // convert overwrites values in place. Example: ref "items" and template
                    // {"id":"code"} on source {"items":[{"code":1},{"code":2}]} give
                    // [{"id":1},{"id":2}].
                    JSONObject srcObject = (JSONObject) srcArray.get(i);
                    JSONObject targetJsonObject = getNewTemplate((JSONObject) template, new JSONObject());
                    for (Entry<String, Object> entry : targetJsonObject.entrySet()) {
                        convert(srcObject, entry);
                    }
                    array.add(targetJsonObject);
                }
            }
        }
        return array;
    }

    /**
     * 拷贝json
     *
     * @param template    被拷贝的JsonObject
     * @param newTemplate 新的JsonObject
     * @return 新的JsonObject
     */
    private static JSONObject getNewTemplate(JSONObject template, JSONObject newTemplate) {
        // The copy descends into nested objects and copies string paths; values of other types,
        // including arrays, are left out of the copy.
        for (Entry<String, Object> entry : template.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                JSONObject json = new JSONObject();
                newTemplate.put(entry.getKey(), json);
                getNewTemplate((JSONObject) entry.getValue(), (JSONObject) newTemplate.get(entry.getKey()));
            } else if (entry.getValue() instanceof String) {
                String str = String.copyValueOf(((String) entry.getValue()).toCharArray());
                newTemplate.put(entry.getKey(), str);
            }
        }
        return newTemplate;
    }

    /**
     * 设置json对象中key对应的vlaue
     *
     * @param jsonArray  被设置的json对象
     * @param jsonObject 源json对象
     */
    private static void setJsonArrayValue(JSONArray jsonArray, JSONObject jsonObject) {
        // Strings and other scalars directly inside arrays are not looked up; only nested arrays
        // and objects are filled.
        for (int i = 0; i < jsonArray.size(); i++) {
            Object obj = jsonArray.get(i);
            if (obj instanceof JSONArray) {
                setJsonArrayValue((JSONArray) obj, jsonObject);
            } else if (obj instanceof JSONObject) {
                setJsonValue((JSONObject) obj, jsonObject);
            }
        }
    }

    /**
     * 查找json对象中key带有.的值
     *
     * @param tiers      查找的表达式
     * @param srcJson    源json对象
     * @param tierIdx    当前特殊字符下标
     * @return 查找的值
     */
    private static Object findTierValue(String[] tiers, JSONObject srcJson, int tierIdx) {
        Object value = null;
        // A missing segment at any depth yields null, and each intermediate value must be an
        // object or the cast fails. Example: ["a","b"] on {"a":{"b":5}} reads a, recurses with
        // index 1 into {"b":5} and returns 5 once the index passes the last segment.
        if (srcJson.containsKey(tiers[tierIdx])) {
            value = srcJson.get(tiers[tierIdx]);
            tierIdx++;
            if (tierIdx > tiers.length - 1) {
                return value;
            } else {
                value = findTierValue(tiers, (JSONObject) value, tierIdx);
            }
        }
        return value;
    }

    /**
     * 找到json对象中key的值
     *
     * @param targetKey  被查找的key
     * @param jsonObject 源json对象
     * @return key的值
     */
    private static Object findSimpleStrValue(String targetKey, JSONObject jsonObject) {
        // Two reserved keys return values produced by RattletrapVariableEnum instead of reading
        // the source.
        if (RattletrapVariableEnum.NTP_DATE.getKey().equals(targetKey)) {
            return RattletrapVariableEnum.ntpDate();
        } else if (RattletrapVariableEnum.TIME_SEC.getKey().equals(targetKey)) {
            return RattletrapVariableEnum.timeSec();
        } else {
            // If MAP has a non-empty entry for the key, the lookup uses that mapped name instead.
            String variable = RattletrapVariableEnum.MAP.get(String.valueOf(targetKey));
            if (StringUtil.isNotEmpty(variable)) {
                targetKey = variable;
            }
            // A key that is absent and a key mapped to null both give null.
            if (jsonObject.containsKey(targetKey)) {
                Object value = jsonObject.get(targetKey);
                return value;
            }
        }
        return null;
    }

    /**
     * 找目标key的值
     *
     * @param targetKey 目标key
     * @param jsonArray 被查找的JSONArray
     * @return 目标key的值
     */
    private static Object findValue(String targetKey, JSONArray jsonArray) {
        Object value = null;
        for (int i = 0; i < jsonArray.size(); i++) {
            Object obj = jsonArray.get(i);
            if (obj instanceof JSONArray) {
                value = findValue(targetKey, (JSONArray) obj);
            } else if (obj instanceof JSONObject) {
                value = findStrValue(targetKey, (JSONObject) obj);
            }
        }
        return value;
    }

    /**
     * 去掉json中值为null的字段
     *
     * @param jsonObject 被过滤的json
     * @return 过滤null字段后的json
     */
    private static JSONObject filterNullField(JSONObject jsonObject) {
        // The true argument gives an insertion-ordered object, so the field order of the filled
        // template is kept.
        JSONObject targetJson = new JSONObject(true);
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Object value = entry.getValue();
            // Nested objects and arrays are kept even if filtering leaves them empty; only null
            // scalar fields are dropped.
            if (value instanceof JSONObject) {
                Object object = filterNullField((JSONObject) value);
                targetJson.put(entry.getKey(), object);
            } else if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                Object object = filterNullField(jsonArray);
                targetJson.put(entry.getKey(), object);
            } else {
                if (null != value) {
                    targetJson.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return targetJson;
    }

    /**
     * 去掉JsonArray中值为null的字段
     *
     * @param jsonArray JsonArray对象
     * @return 过滤null字段后的JsonArray
     */
    private static JSONArray filterNullField(JSONArray jsonArray) {
        JSONArray targetArray = new JSONArray();
        // Null elements are removed, shifting later ones down, and object and array elements are
        // filtered recursively.
        for (int i = 0; i < jsonArray.size(); i++) {
            Object object = jsonArray.get(i);
            if (object instanceof JSONObject) {
                Object obj = filterNullField((JSONObject) object);
                targetArray.add(obj);
            } else if (object instanceof JSONArray) {
                targetArray.add(filterNullField((JSONArray) object));
            } else if (object != null) {
                targetArray.add(object);
            }
        }
        return targetArray;
    }

    /**
     * 将字符串转为int值
     *
     * @param value 被转化的值
     * @return 被转化后的值
     */
    public static int valueToInt(String value) {
        int parseValue;
        // Anything containing "0x" is read as hex from the text after it, e.g. "0x1A" gives 26;
        // otherwise it is read as decimal, e.g. "10" gives 10; text that does not parse throws
        // NumberFormatException.
        if (value.contains(HEX)) {
            parseValue = Integer.parseInt(value.split(HEX)[1], 16);
        } else {
            parseValue = Integer.parseInt(value);
        }
        return parseValue;
    }
}
