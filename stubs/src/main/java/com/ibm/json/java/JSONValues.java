// Part of the stand-in for the outside JSON library com.ibm.json.java: parsing handed on to the
// served org.apache.wink.json4j package, and the converting of values both ways.
package com.ibm.json.java;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Converts between this package's JSONObject and JSONArray and the org.apache.wink.json4j types.
 * Parsing builds a wink value and copies it recursively, turning whole numbers into Long (a
 * BigInteger of 64 or more bits into Double), Float and BigDecimal into Double, and wink's NULL
 * into null. Serializing copies back, keying by String.valueOf.
 */
final class JSONValues {

    private JSONValues() {
    }

    static JSONObject parseObject(String text) throws IOException {
        try {
            return (JSONObject) from(new org.apache.wink.json4j.JSONObject(text));
        } catch (org.apache.wink.json4j.JSONException | NullPointerException e) {
            throw new IOException("Not a JSON object: " + e.getMessage(), e);
        }
    }

    static JSONArray parseArray(String text) throws IOException {
        try {
            return (JSONArray) from(new org.apache.wink.json4j.JSONArray(text));
        } catch (org.apache.wink.json4j.JSONException | NullPointerException e) {
            throw new IOException("Not a JSON array: " + e.getMessage(), e);
        }
    }

    /** Parsed values: maps become JSONObject, lists JSONArray, whole numbers Long, others Double. */
    @SuppressWarnings("unchecked")
    private static Object from(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                o.put(e.getKey(), from(e.getValue()));
            }
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object e : (List<Object>) v) {
                a.add(from(e));
            }
            return a;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return Long.valueOf(((Number) v).longValue());
        }
        if (v instanceof Float || v instanceof BigDecimal) {
            return Double.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).bitLength() < 64 ? (Object) ((BigInteger) v).longValue() : (Object) ((BigInteger) v).doubleValue();
        }
        return v == org.apache.wink.json4j.JSONObject.NULL ? null : v;
    }

    /** The JSON text of a map or list; values that are not JSON types are written as their text. */
    static String serialize(Object v) {
        return to(v).toString();
    }

    @SuppressWarnings("unchecked")
    private static Object to(Object v) {
        try {
            if (v instanceof Map) {
                org.apache.wink.json4j.JSONObject o = new org.apache.wink.json4j.JSONObject();
                for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                    o.put(String.valueOf(e.getKey()), to(e.getValue()));
                }
                return o;
            }
            if (v instanceof List) {
                org.apache.wink.json4j.JSONArray a = new org.apache.wink.json4j.JSONArray();
                for (Object e : (List<Object>) v) {
                    a.add(to(e));
                }
                return a;
            }
        } catch (org.apache.wink.json4j.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String) {
            return v;
        }
        return v.toString();
    }
}
