/*
 * Checks DatabaseManager.upgradeSchema against embedded Derby databases in a temporary directory.
 * On an empty database it must build a schema that matches the packaged schema description, table
 * for table. On a database missing a column it must add that column back. connect makes a new
 * named database on each call, so each test works on its own copy.
 */
package com.ibm.csm.server.db.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagerTest {

    @TempDir
    Path dir;

    /**
     * setCreateDatabase("create") makes Derby create the database when the directory holds none.
     */
    private Connection connect(String name) throws SQLException {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(dir.resolve(name).toString());
        ds.setCreateDatabase("create");
        return ds.getConnection();
    }

    @Test
    void createsTheSchemaOnAnEmptyDatabaseAndFindsNothingToChangeNextTime() throws Exception {
        try (Connection conn = connect("csmdb"); Statement stmt = conn.createStatement()) {
            DatabaseManager.upgradeSchema(conn);

            stmt.execute("INSERT INTO REPMGR.CSMUSER VALUES('csmadmin', 0, 'com.ibm.csm.common.permission.AdministratorPermission', 'Administrator', '*', 0)");
            // the primary key keeps a second admin row out, as DBService expects at every start
            SQLException dup = assertThrows(SQLException.class, () -> stmt.execute(
                    "INSERT INTO REPMGR.CSMUSER VALUES('csmadmin', 0, 'com.ibm.csm.common.permission.AdministratorPermission', 'Administrator', '*', 0)"));
            // 23505 is the standard SQLState for a unique or primary key violation.
            assertEquals("23505", dup.getSQLState());

            // For every schema, the live tables compared with the description from readSchema must
            // show no differences, so a second upgrade would have nothing to change.
            for (String schema : DatabaseManager.getSchemaNames()) {
                ArrayList<SchemaTable> current = SchemaTable.readTables(schema, conn);
                assertEquals(0, SchemaTable.compareTables(current, DatabaseManager.readSchema(schema)).size(), schema);
            }
        }
    }

    @Test
    void upgradeAddsWhatAnOlderDatabaseLacks() throws Exception {
        try (Connection conn = connect("old"); Statement stmt = conn.createStatement()) {
            DatabaseManager.upgradeSchema(conn);
            // Dropping GROUPNAME gives a database like one from before that column existed.
            stmt.execute("ALTER TABLE REPMGR.SESSION1 DROP COLUMN GROUPNAME");

            // The second upgrade must notice the missing column and add it.
            DatabaseManager.upgradeSchema(conn);

            // Throws SQLException if the column was not restored, so this statement succeeding is
            // the whole check.
            stmt.execute("UPDATE REPMGR.SESSION1 SET GROUPNAME = 'g'");
        }
    }
}
