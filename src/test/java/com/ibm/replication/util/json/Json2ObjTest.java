/*
 * Checks Json2Obj.convert, which fills an object's fields from a JSON object by name, in two
 * steps: first an OptionsEntry whose classType names a class, then an instance of that class built
 * from the entry's properties. Also checks that Obj2Json turns a map holding an array and an enum
 * into JSON.
 */
package com.ibm.replication.util.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSONObject;
import com.ibm.replication.rest.options.OptionsEntry;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class Json2ObjTest {

    /**
     * The fields are private and have no setters, so convert has to write the fields themselves;
     * the test reads them directly from its own nested class.
     */
    static class Sample {
        private int count;
        private boolean force;
        private TimeUnit unit;
        private String[] names;
    }

    @Test
    void buildsAnOptionEntryAndItsProperties() throws IOException {
        JSONObject option = JSONObject.parse("{\"classType\":\"" + Sample.class.getName() + "\","
            + "\"properties\":{\"count\":3,\"force\":true,\"unit\":\"SECONDS\",\"names\":[\"a\",\"b\"],\"other\":1}}");
        OptionsEntry entry = (OptionsEntry) Json2Obj.convert(option, OptionsEntry.class);
        // The classType string is resolved to the Class object itself.
        assertEquals(Sample.class, entry.getClassType());

        Sample sample = (Sample) Json2Obj.convert(entry.getProperties(), entry.getClassType());
        assertEquals(3, sample.count);
        assertEquals(true, sample.force);
        // The enum is matched by its constant name, SECONDS.
        assertEquals(TimeUnit.SECONDS, sample.unit);
        assertArrayEquals(new String[] { "a", "b" }, sample.names);
    }

    @Test
    void valueOfTheWrongKindIsRefused() throws IOException {
        JSONObject properties = JSONObject.parse("{\"count\":\"many\"}");
        // The string "many" where the int field count expects a number makes convert throw
        // IOException.
        assertThrows(IOException.class, () -> Json2Obj.convert(properties, Sample.class));
    }

    @Test
    void mapsAndArraysBecomeJsonText() throws IOException {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
        map.put("ids", new String[] { "x" });
        map.put("unit", TimeUnit.SECONDS);
        JSONObject json = JSONObject.parse(Obj2Json.toJson(map).serialize());
        // The String array becomes a JSON array, and the enum becomes its constant name.
        assertEquals("[\"x\"]", json.get("ids").toString());
        assertEquals("SECONDS", json.get("unit"));
    }
}
