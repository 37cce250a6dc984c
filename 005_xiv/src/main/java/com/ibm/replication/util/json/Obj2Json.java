package com.ibm.replication.util.json;

import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Turns the maps, lists and arrays the services build into JSON.
 */
public final class Obj2Json {

    private Obj2Json() {
    }

    /**
     * @param obj a map (to a JSON object), or a collection or array (to a JSON array)
     */
    public static JSONArtifact toJson(Object obj) {
        Object json = convert(obj);
        if (!(json instanceof JSONArtifact)) {
            throw new IllegalArgumentException("Not a map, collection or array: " + obj);
        }
        return (JSONArtifact) json;
    }

    /**
     * @return one map per pair of the result, as {@link PairInfo#buildJSONMap()} gives them
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> buildPairs(PairInfo pairInfo) {
        return (List<Map<String, Object>>) pairInfo.buildJSONMap().get("pairs");
    }

    /**
     * @return the JSON text of a boolean
     */
    public static String serializeBoolean(boolean value) {
        return Boolean.toString(value);
    }

    /**
     * Maps and lists become JSON objects and arrays, enums their names; numbers, strings, booleans
     * and null stay; other objects become their text.
     */
    @SuppressWarnings("unchecked")
    static Object convert(Object obj) {
        if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
            return obj;
        }
        if (obj instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) obj).entrySet()) {
                json.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return json;
        }
        if (obj instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object o : (Collection<Object>) obj) {
                json.add(convert(o));
            }
            return json;
        }
        if (obj.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(obj); i++) {
                json.add(convert(Array.get(obj, i)));
            }
            return json;
        }
        if (obj instanceof Enum) {
            return ((Enum<?>) obj).name();
        }
        return obj.toString();
    }
}
