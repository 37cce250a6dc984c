// Stand-in for the JSONObject class of the outside JSON library com.ibm.json.java: a map that is
// read from and written as JSON text (parsing handed on to org.apache.wink.json4j).
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class JSONObject extends HashMap implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public static JSONObject parse(String text) throws IOException {
        return JSONValues.parseObject(text);
    }

    public String serialize() throws IOException {
        return JSONValues.serialize(this);
    }

    public String toString() {
        return JSONValues.serialize(this);
    }
}
