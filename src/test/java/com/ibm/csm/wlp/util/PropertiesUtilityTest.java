/*
 * Checks that setProperty replaces the value of an existing key and adds a key not yet present,
 * keeping the comment and other lines. removeProperty deletes a key, so getProperty then returns
 * null.
 */
package com.ibm.csm.wlp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesUtilityTest {

    @Test
    void setReplacesAKeyInPlaceAndKeepsTheOtherLines(@TempDir Path dir) throws Exception {
        File file = dir.resolve("rmserver.properties").toFile();
        Files.writeString(file.toPath(), "# comment\ndb.type=unknown\nport=9560\n");

        PropertiesUtility.setProperty("db.type", "embedded", file);
        PropertiesUtility.setProperty("new.key", "v", file);

        assertEquals("embedded", PropertiesUtility.getProperty("db.type", file));
        // The untouched key keeps its value after the two writes.
        assertEquals("9560", PropertiesUtility.getProperty("port", file));
        assertEquals("v", PropertiesUtility.getProperty("new.key", file));
        // The comment line is still first after both writes.
        assertEquals("# comment", Files.readAllLines(file.toPath()).get(0));
        PropertiesUtility.removeProperty("port", file, PropertiesUtility.DEFAULT_CHARSET);
        // A removed key reads as null, not as an empty string.
        assertNull(PropertiesUtility.getProperty("port", file));
    }
}
