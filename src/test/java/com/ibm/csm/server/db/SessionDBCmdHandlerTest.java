/*
 * Checks that property settings round-trip through SessionDBCmdHandler over a fresh Derby database
 * in a temporary directory. A missing key reads as null, a second insert of the same key is
 * refused with DuplicateKeyException, and an update replaces the value.
 */
package com.ibm.csm.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.schema.DatabaseManager;

import java.nio.file.Path;
import java.sql.Connection;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionDBCmdHandlerTest {

    @TempDir
    Path dir;

    @Test
    void propertiesAreWrittenAndReadThroughTheHandler() throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(dir.resolve("csmdb").toString());
        ds.setCreateDatabase("create");
        try (Connection conn = ds.getConnection()) {
            DatabaseManager.upgradeSchema(conn);
        }
        // Must come before any handler use, so that both the static lookup and the handler
        // instance work on this database.
        DBService.overrideDatasource(ds);

        assertNull(SessionDBCmdHandler.findPropertySetting("heartbeat"));
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            db.insertPropertySetting("heartbeat", "off");
            assertThrows(DuplicateKeyException.class, () -> db.insertPropertySetting("heartbeat", "on"));
            db.updatePropertySetting("heartbeat", "on");
        } finally {
            // Closed in finally so the handler is closed before the static read below, even when
            // an assertion fails.
            db.close();
        }
        // The updated value, on, must be read back rather than the off first inserted.
        assertEquals("on", SessionDBCmdHandler.findPropertySetting("heartbeat"));
    }
}
