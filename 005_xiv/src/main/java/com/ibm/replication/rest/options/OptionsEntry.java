package com.ibm.replication.rest.options;

import com.ibm.json.java.JSONObject;

/**
 * One session option as the REST services receive it:
 * {@code {"classType": "a.b.SomeOptions", "properties": {...}}}; the properties build an object of
 * the class type.
 */
public class OptionsEntry {

    private Class<?> classType;

    private JSONObject properties;

    public OptionsEntry() {
    }

    public Class<?> getClassType() {
        return classType;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
