/*
 * Checks that AsyncMasterQuery keeps its monitors in the database and lists them by running state.
 * An embedded Derby database in a temporary directory gets the current schema and is installed as
 * DBService's data source before any monitor is added.
 */
package com.ibm.csm.server.hw.ess.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.schema.DatabaseManager;

import java.nio.file.Path;
import java.sql.Connection;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncMasterQueryTest {

    @TempDir
    Path dir;

    @Test
    void theRunningMastersAreReadBackFromTheDatabase() throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(dir.resolve("csmdb").toString());
        // "create" makes Derby create the database when the first connection opens, so the
        // temporary directory needs no other setup.
        ds.setCreateDatabase("create");
        try (Connection conn = ds.getConnection()) {
            DatabaseManager.upgradeSchema(conn);
        }
        DBService.overrideDatasource(ds);

        AsyncMasterQuery.addAsyncMonitor(7, "ESS1", 2, 0x30);
        AsyncMasterQuery.addAsyncMonitor(8, "ESS1", 3, 0x31);
        AsyncMasterQuery.removeAsyncMonitor(8, "ESS1", 3);

        QueryAsyncMasterStatusResultDetailed[] running = AsyncMasterQuery.getAllMasterQueriesWithIsRunning(true);
        assertEquals(1, running.length);
        assertEquals(7, running[0].getSessionNumber());
        assertEquals(0x30, running[0].getMasterSsid());
        // Removing session 8 leaves no stopped row behind, so nothing is listed as not running.
        assertEquals(0, AsyncMasterQuery.getAllMasterQueriesWithIsRunning(false).length);
    }
}
