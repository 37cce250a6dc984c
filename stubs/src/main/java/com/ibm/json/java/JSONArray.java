// Stand-in for the JSONArray class of the outside JSON library com.ibm.json.java: a list that is
// read from and written as JSON text (parsing handed on to org.apache.wink.json4j).
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public static JSONArray parse(String text) throws IOException {
        return JSONValues.parseArray(text);
    }

    public String serialize() throws IOException {
        return JSONValues.serialize(this);
    }

    public String toString() {
        return JSONValues.serialize(this);
    }
}
